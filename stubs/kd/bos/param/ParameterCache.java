// Stand-in for the host platform (kd.bos): the parameter cache.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Holds parameters once read, per app, until they are removed. */
public final class ParameterCache {

    private static final Map<String, Map<String, Object>> PARAMETERS = new ConcurrentHashMap<>();

    private ParameterCache() {
    }

    public static Map<String, Object> getParameter(String cloudId, String appId, Supplier<Map<String, Object>> loader) {
        return PARAMETERS.computeIfAbsent(cloudId + "/" + appId, k -> loader.get());
    }

    public static void removeParameter(String cloudId, String appId) {
        PARAMETERS.remove(cloudId + "/" + appId);
    }

    public static void removeBatchParameter(String cloudId, String appId) {
        PARAMETERS.remove(cloudId + "/" + appId);
    }

    public static void clear() {
        PARAMETERS.clear();
    }
}
