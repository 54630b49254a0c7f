/* Stand-in for the host platform (kd.bos): business events; the stand-in records each event fired. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

public final class EventServiceHelper {
    private static final List<String[]> FIRED = new ArrayList<>();

    private EventServiceHelper() {
    }

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        FIRED.add(new String[]{eventNumber, variables});
    }

    /** The events fired so far, each as {event number, variables}. */
    public static List<String[]> fired() {
        return FIRED;
    }
}
