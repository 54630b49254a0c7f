/* Stand-in for the host platform (kd.bos): app parameters, a settable table per app. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();

    private SystemParamServiceHelper() {
    }

    public static void setParameter(String appId, String key, Object value) {
        PARAMS.computeIfAbsent(appId, k -> new HashMap<>()).put(key, value);
    }

    public static void clear() {
        PARAMS.clear();
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>(PARAMS.getOrDefault(param.getAppId(), new HashMap<>()));
    }
}
