/*
 * Validates a bill's scorer rows grouped by index class name. Every problem is collected into one
 * message instead of stopping at the first, and succed is true only when that message stays empty.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 单据校验
 */
public class SrmBillVerifyUtil {

    /**
     * 校验评委分录：同一指标分类下评委不重复，评委权重合计为100；返回 succed、message
     */
    public static Map<String, Object> verifyScorerEntry(DynamicObjectCollection indexEntries, DynamicObjectCollection scorerEntries) {
        Map<String, Object> result = new HashMap<>(16);
        // LinkedHashMap keeps classes in first-seen order, so weight errors follow that order.
        // Example: rows weighted 60 and 30 under one class sum to 90 and give one weight message.
        Map<String, BigDecimal> weights = new LinkedHashMap<>();
        Set<String> scorers = new HashSet<>();
        StringBuilder message = new StringBuilder();
        for (DynamicObject row : scorerEntries) {
            String indexclass = row.getString("indexclass.name");
            weights.merge(indexclass, row.getBigDecimal("scorerweight"), BigDecimal::add);
            // The key joins class name and scorer id, so one scorer may appear under two classes.
            // Each extra row for the same pair adds another duplicate message.
            if (!scorers.add(indexclass + "|" + row.getLong("scorer.id"))) {
                message.append(ResManager.loadKDString("指标分类“{0}”的评委“{1}”重复。", "SrmBillVerifyUtil_0", "scm-srm-common",
                        indexclass, row.getString("scorer.name")));
            }
        }
        for (Map.Entry<String, BigDecimal> weight : weights.entrySet()) {
            // compareTo ignores scale, so a total of 100.00 passes just as 100 does.
            if (weight.getValue().compareTo(new BigDecimal(100)) != 0) {
                message.append(ResManager.loadKDString("指标分类“{0}”的评委权重合计应为100。", "SrmBillVerifyUtil_1", "scm-srm-common",
                        weight.getKey()));
            }
        }
        result.put("succed", message.length() == 0);
        result.put("message", message.toString());
        return result;
    }
}
