/* Stand-in for the host platform (kd.bos): the workflow service; the set of bills with a running process (none unless set). */
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.Map;

public final class WorkflowServiceHelper {
    private static final Map<String, Long> RUNNING = new HashMap<>();

    private WorkflowServiceHelper() {
    }

    /** Starts (or, with false, ends) a process for the bill with this pk. */
    public static void setInProcess(Object pk, boolean running) {
        if (running) {
            RUNNING.put(String.valueOf(pk), (long) (RUNNING.size() + 1));
        } else {
            RUNNING.remove(String.valueOf(pk));
        }
    }

    public static void clear() {
        RUNNING.clear();
    }

    public static boolean inProcess(String businessKey) {
        return RUNNING.containsKey(businessKey);
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return RUNNING.get(businessKey);
    }
}
