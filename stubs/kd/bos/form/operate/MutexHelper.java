/* Stand-in for the host platform (kd.bos): network locks on (entity, object, operation), held in memory. */
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public final class MutexHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    private MutexHelper() {
    }

    /** Takes the lock; false (with a message) when another holder has it. */
    public static boolean require(String entity, Object pk, String operation, boolean strict, StringBuilder message) {
        boolean taken = LOCKS.add(entity + "|" + pk + "|" + operation);
        if (!taken) {
            message.append("数据已被锁定，请稍后再试。");
        }
        return taken;
    }

    public static boolean require(String entity, Object pk, String operation, StringBuilder message) {
        return require(entity, pk, operation, true, message);
    }

    public static void release(String entity, String operation, String pk) {
        LOCKS.remove(entity + "|" + pk + "|" + operation);
    }

    public static boolean isLocked(String entity, Object pk, String operation) {
        return LOCKS.contains(entity + "|" + pk + "|" + operation);
    }

    public static void clear() {
        LOCKS.clear();
    }
}
