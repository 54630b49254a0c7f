/* Stand-in for the host platform (kd.bos): the context of one early-warning run (the scheme's custom conditions). */
package kd.bos.entity.earlywarn;

import java.util.HashMap;
import java.util.Map;

public class EarlyWarnContext {
    private final Map<String, Object> customConditionDataMap;

    public EarlyWarnContext(Map<String, Object> customConditionDataMap) {
        this.customConditionDataMap = customConditionDataMap == null ? new HashMap<>() : customConditionDataMap;
    }

    public Map<String, Object> getCustomConditionDataMap() {
        return customConditionDataMap;
    }
}
