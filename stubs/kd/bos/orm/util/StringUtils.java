/* Stand-in for the host platform (kd.bos): text helpers (the same as kd.bos.dataentity.utils). */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
