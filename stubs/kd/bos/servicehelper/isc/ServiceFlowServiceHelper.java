/*
 * Stand-in for an outside service: the integration platform that runs service flows. A flow must
 * be deployed (deploy) before it can run; running one records the invocation with its parameters,
 * an unknown flow fails.
 */
package kd.bos.servicehelper.isc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;

public final class ServiceFlowServiceHelper {
    private static final Set<String> DEPLOYED = new HashSet<>();
    private static final List<Object[]> INVOKED = new ArrayList<>();

    private ServiceFlowServiceHelper() {
    }

    public static void deploy(String flowNumber) {
        DEPLOYED.add(flowNumber);
    }

    /** Runs the flow with its positional parameters. */
    public static Object invoke(String flowNumber, List<Object> params) {
        if (!DEPLOYED.contains(flowNumber)) {
            throw new KDBizException("服务流程不存在: " + flowNumber);
        }
        INVOKED.add(new Object[]{flowNumber, new ArrayList<>(params)});
        return null;
    }

    /** The invocations of this session, oldest first: {flow number, parameters}. */
    public static List<Object[]> invoked() {
        return INVOKED;
    }

    public static void clear() {
        DEPLOYED.clear();
        INVOKED.clear();
    }
}
