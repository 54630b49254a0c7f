/* Stand-in for the host platform (kd.bos): the kinds of design metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
