/* Stand-in for the host platform (kd.bos): the model of a list. */
package kd.bos.list;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    MainEntityType getDataEntityType();
}
