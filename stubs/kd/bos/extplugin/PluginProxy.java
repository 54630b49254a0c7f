/*
 * Stand-in for the host platform (kd.bos): the extension registry. The plug-ins registered for an
 * extension point answer; with none registered, the given default service does.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTRY = new HashMap<>();
    private final T defaultPlugin;
    private final String point;

    private PluginProxy(T defaultPlugin, String point) {
        this.defaultPlugin = defaultPlugin;
        this.point = point;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String point, Object filter) {
        return new PluginProxy<>(defaultPlugin, point);
    }

    /** Deploys an extension plug-in for the point. */
    public static void register(String point, Object plugin) {
        REGISTRY.computeIfAbsent(point, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        REGISTRY.clear();
    }

    @SuppressWarnings("unchecked")
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (Object p : REGISTRY.getOrDefault(point, new ArrayList<>())) {
            plugins.add((T) p);
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return plugins;
    }
}
