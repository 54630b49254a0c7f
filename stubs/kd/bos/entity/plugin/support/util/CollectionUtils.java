/* Stand-in for the host platform (kd.bos): collection helpers (the same as kd.bos.orm.util). */
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
