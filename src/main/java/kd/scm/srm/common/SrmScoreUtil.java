/*
 * Drives a scorer's work on score tasks in srm_score. assembleQueryFilter and
 * assembleScoreSelectFields build the list query, verifyData picks the rows that can be saved or
 * submitted, and saveScoreDetail or writeToScore write them back. verifyData fills the taskIds,
 * scoreIds and scoreMap that callers pass on to the writers, so it must run first. scoreMap maps
 * subentry ids, as text, to rows read through _a-suffixed keys. calculateScore works out one row's
 * score from rule rows, using a small formula evaluator for interval rules.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;

/**
 * 评分助手的评分核心:查询条件、评分计算、校验、保存与提交
 */
public class SrmScoreUtil {

    /**
     * Weights are percentages, so every score-times-weight product is divided by this.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 当前用户作为评委的评分任务查询条件。页面缓存:scorestatus(业务状态,逗号分隔,默认待评分/部分评分)、
     * datefrom/dateto(yyyy-MM-dd)、name(评估计划名称)、isworkbench+taskbillnos(工作台选中的评分任务id,逗号分隔)
     */
    public static QFilter[] assembleQueryFilter(String supplier, IPageCache cache) {
        // Only audited tasks in which the current user is a scorer in some subentry are returned.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // A missing or empty scorestatus falls back to the two open statuses. The list from split
        // is mutable, so the defaults can be added to it.
        List<String> statusList = split(cache.get("scorestatus"));
        if (statusList.isEmpty()) {
            statusList.add(SrmScoreStatusEnum.TOBESCORE.getValue());
            statusList.add(SrmScoreStatusEnum.PARTSCORED.getValue());
        }
        filter.and("bizstatus", "in", statusList);
        filter.and("entry.subentry.scorer", "=", RequestContext.get().getCurrUserId());
        // A blank supplier or "0" means none was chosen and adds no supplier condition.
        if (StringUtils.isNotBlank(supplier) && !"0".equals(supplier)) {
            filter.and("supplier", "=", CommonUtil.parseLong(supplier));
        }
        Date dateFrom = toDate(cache.get("datefrom"));
        if (dateFrom != null) {
            // The start date is widened to the beginning of its day, so tasks dated later that
            // same day are included.
            filter.and("billdate", ">=", DateUtil.getDayStart(dateFrom));
        }
        Date dateTo = toDate(cache.get("dateto"));
        if (dateTo != null) {
            filter.and("billdate", "<=", DateUtil.formatEndDate(dateTo));
        }
        if (StringUtils.isNotBlank(cache.get("name"))) {
            filter.and("name", "=", cache.get("name"));
        }
        // The mere presence of isworkbench, whatever its value, limits the result to the listed
        // ids; an empty taskbillnos gives an empty id set.
        if (cache.get("isworkbench") != null) {
            Set<Long> ids = new HashSet<>();
            for (String id : split(cache.get("taskbillnos"))) {
                ids.add(CommonUtil.parseLong(id));
            }
            filter.and("id", "in", ids);
        }
        return new QFilter[]{filter};
    }

    /**
     * 评分任务查询字段;别名去掉后缀即评分(_a)、表头(_h)、历史(_c)的字段标识
     */
    public static StringBuilder assembleScoreSelectFields() {
        // detailid carries the subentry id that writeDetail matches against subentry keys, and
        // billid carries the task id used to load srm_score. Renaming an alias breaks those
        // lookups.
        return new StringBuilder("id billid,billno,name,billdate,taskbillid,taskbillno,supplier,supplier.name suppliername,category,material,")
            .append("entry.index index,entry.indexweight indexweight,entry.subentry.id detailid,entry.subentry.value value,")
            .append("entry.subentry.accordance accordance,entry.subentry.score score,entry.subentry.scorerscore scorerscore,")
            .append("entry.subentry.scorerveto scorerveto,entry.subentry.scorerweight scorerweight,entry.subentry.scorerscored scorerscored,")
            .append("entry.subentry.scorersave scorersave,entry.subentry.abstain abstain,entry.subentry.note note,entry.subentry.scoreattachment");
    }

    /**
     * 收集可保存(有评估值、未提交、未放弃)或可提交(有评估值、未放弃)的评分行:评估计划id、评分任务id、明细id -> 行
     */
    public static Map<String, Object> verifyData(DynamicObjectCollection scoreRows, Set<Long> taskIds, Set<Long> scoreIds,
            Map<String, Object> scoreMap, String verifyType) {
        // Saving skips rows the scorer has already submitted, while submitting takes them again.
        // Abstained rows and rows with no value are always left out.
        boolean submit = "submit".equals(verifyType);
        for (DynamicObject row : scoreRows) {
            if (row.getBoolean("abstain_a") || row.get("value_a") == null || (!submit && row.getBoolean("scorerscored_a"))) {
                continue;
            }
            // Ids are added to the caller's sets, so sets that are not empty merge with earlier
            // ids.
            taskIds.add(row.getLong("taskbillid_a"));
            scoreIds.add(row.getLong("billid_a"));
            // Keyed by detail id, so a later row with the same detail id replaces the earlier one.
            scoreMap.put(row.getString("detailid_a"), row);
        }
        Map<String, Object> result = new HashMap<>(2);
        // succed looks at the whole scoreMap, so a map that already held rows counts as success
        // even if no row qualified here. With three qualifying rows the message reports 3.
        result.put("succed", !scoreMap.isEmpty());
        result.put("message", scoreMap.isEmpty()
            ? ResManager.loadKDString("没有符合条件的评分记录，请录入评估值。", "SrmScoreUtil_0", "scm-srm-common", new Object[0])
            : ResManager.loadResFormat("共%1条评分记录。", "SrmScoreUtil_1", "scm-srm-common", new Object[]{scoreMap.size()}));
        return result;
    }

    /**
     * 暂存:写入评分明细并标记已保存
     */
    public static void saveScoreDetail(Map<String, Object> scoreMap, String verifyType) {
        // Saving sets only scorersave, so saved rows are not counted as scored when writeToScore
        // checks completion.
        SaveServiceHelper.save(writeDetail(scoreMap, "scorersave"));
    }

    /**
     * 提交:写入评分明细并标记已评分,汇总指标得分;任务全部评完则为已评分并生成同id的评分报告,否则为部分评分
     */
    public static void writeToScore(Set<Long> taskIds, Set<Long> scoreIds, Map<String, Object> scoreMap) {
        // writeDetail loads the tasks, copies the rows in and sets scorerscored, so the totals
        // below already include this submission.
        DynamicObject[] scores = writeDetail(scoreMap, "scorerscored");
        List<DynamicObject> reports = new ArrayList<>();
        for (DynamicObject score : scores) {
            boolean allScored = true;
            BigDecimal sumScore = BigDecimal.ZERO;
            for (DynamicObject entryRow : score.getDynamicObjectCollection("entry")) {
                boolean indexScored = true;
                BigDecimal indexScore = BigDecimal.ZERO;
                for (DynamicObject subentryRow : entryRow.getDynamicObjectCollection("subentry")) {
                    // Abstaining scorers neither hold up completion nor add to the index score.
                    if (subentryRow.getBoolean("abstain")) {
                        continue;
                    }
                    indexScored &= subentryRow.getBoolean("scorerscored");
                    // The index score is the plain sum of scorer scores, which already carry the
                    // scorer weight from calculateScore.
                    indexScore = indexScore.add(subentryRow.getBigDecimal("scorerscore"));
                }
                entryRow.set("indexscored", indexScored);
                entryRow.set("sysscore", indexScore);
                entryRow.set("manscore", indexScore);
                // The index weight is applied as a percentage. Example: a sum of 80 with
                // indexweight 25 gives 80 × 25 / 100 = 20.
                BigDecimal finalScore = indexScore.multiply(entryRow.getBigDecimal("indexweight")).divide(HUNDRED, BigDecimal.ROUND_CEILING);
                entryRow.set("finalscore", finalScore);
                sumScore = sumScore.add(finalScore);
                // A task is complete only when every index has all its non-abstaining scorers
                // scored; an index with only abstentions counts as scored.
                allScored &= indexScored;
            }
            score.set("bizstatus", allScored ? SrmScoreStatusEnum.SCORED.getValue() : SrmScoreStatusEnum.PARTSCORED.getValue());
            if (allScored) {
                // The report copies the task's id, so each completed task gets a report with that
                // same id. sumscore is the total of finalscore over all indexes.
                DynamicObject report = BusinessDataServiceHelper.newDynamicObject("srm_scorerpt");
                for (String key : new String[]{"id", "billno", "name", "org", "supplier", "taskbillid", "taskbillno", "bizstatus"}) {
                    report.set(key, score.get(key));
                }
                report.set("sumscore", sumScore);
                reports.add(report);
            }
        }
        SaveServiceHelper.save(scores);
        // reports is empty when no task was completed by this submission.
        SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
    }

    private static DynamicObject[] writeDetail(Map<String, Object> scoreMap, String flag) {
        // Task ids are deduplicated so that each srm_score is loaded once, however many of its
        // subentries are submitted.
        Set<Object> scoreIds = new HashSet<>();
        for (Object row : scoreMap.values()) {
            scoreIds.add(((DynamicObject) row).getLong("billid_a"));
        }
        // The loaded tasks are changed in memory and returned unsaved; each caller saves them.
        DynamicObject[] scores = BusinessDataServiceHelper.load(scoreIds.toArray(), EntityMetadataCache.getDataEntityType("srm_score"));
        for (DynamicObject score : scores) {
            for (DynamicObject entryRow : score.getDynamicObjectCollection("entry")) {
                for (DynamicObject subentryRow : entryRow.getDynamicObjectCollection("subentry")) {
                    // Matching uses the subentry primary key as text, the same form as the
                    // detailid keys. Subentries not submitted stay unchanged.
                    DynamicObject row = (DynamicObject) scoreMap.get(String.valueOf(subentryRow.getPkValue()));
                    if (row == null) {
                        continue;
                    }
                    subentryRow.set("value", row.getBigDecimal("value_a"));
                    subentryRow.set("accordance", row.getString("accordance"));
                    subentryRow.set("score", row.getBigDecimal("score_a"));
                    subentryRow.set("scorerscore", row.getBigDecimal("scorerscore_a"));
                    subentryRow.set("scorerveto", row.getString("scorerveto_a"));
                    subentryRow.set("note", row.getString("note_a"));
                    // flag names the boolean to set: scorersave when saving, scorerscored when
                    // submitting.
                    subentryRow.set(flag, true);
                }
            }
        }
        return scores;
    }

    /**
     * 按指标属性计算得分:1 区间(评估值落在[起,止)的规则行的分值或公式结果)、2 直接录入、3 分级(规则行的分级与所选分级相同,
     * 未选分级时分值等于评估值)。得分 × 评委权重/100 为评委得分。
     */
    public static Map<String, Object> calculateScore(DynamicObject scoreRow, DynamicObjectCollection ruleRows) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObject index = scoreRow.getDynamicObject("index_a");
        // A row with no index has no property, so no branch yields a score and succed ends false.
        String property = index == null ? null : index.getString("property");
        // The value is parsed from text. Blank or unparsable input becomes null, which never hits
        // an interval rule.
        BigDecimal value = toDecimal(scoreRow.get("value_a"));
        String accordance = scoreRow.getString("accordance");
        // Property "2" takes the value itself as the score and skips the rule loop; a null value
        // fails here too.
        BigDecimal score = "2".equals(property) ? value : null;
        String veto = null;
        // The loop stops at the first rule that yields a score, so rule order decides between
        // overlaps. A formula returning null lets later rules be tried.
        for (int i = 0; score == null && ("1".equals(property) || "3".equals(property)) && i < ruleRows.size(); i++) {
            DynamicObject rule = ruleRows.get(i);
            boolean hit;
            if ("3".equals(property)) {
                // Graded rules compare the chosen grade with each rule's grade. With no grade
                // chosen, the value must equal the rule's item score, e.g. 5 matches 5.00.
                hit = StringUtils.isNotBlank(accordance) ? accordance.equals(rule.getString("accordance_b"))
                    : value != null && value.compareTo(rule.getBigDecimal("itemscore_b")) == 0;
            } else {
                // Intervals include the lower bound and exclude the upper. With rules [0,60) and
                // [60,100), a value of 60 hits the second.
                hit = value != null && value.compareTo(rule.getBigDecimal("valuefrom_b")) >= 0 && value.compareTo(rule.getBigDecimal("valueto_b")) < 0;
            }
            if (hit) {
                // The formula is used only for interval indexes flagged isformula; every other hit
                // takes the rule's item score. The veto comes from the rule that hit.
                score = "1".equals(property) && index.getBoolean("isformula") ? formula(rule.getString("formula_b"), value) : rule.getBigDecimal("itemscore_b");
                veto = rule.getString("veto_b");
            }
        }
        result.put("succed", score != null);
        if (score != null) {
            result.put("score", score);
            result.put("scorerveto", veto);
            // Example: a score of 90 with scorerweight 50 gives a scorer score of 90 × 50 / 100 =
            // 45.
            result.put("scorerscore", score.multiply(scoreRow.getBigDecimal("scorerweight_a")).divide(HUNDRED, BigDecimal.ROUND_CEILING));
        }
        return result;
    }

    /**
     * 公式结果:四则运算与括号,公式中的名称(如 x)代表评估值;公式无效时为null
     */
    private static BigDecimal formula(String formula, BigDecimal value) {
        if (StringUtils.isBlank(formula)) {
            return null;
        }
        // Whitespace is removed first, so the parser can read the formula one character at a time.
        String expr = formula.replaceAll("\\s", "");
        try {
            // Recursive descent: sum handles + and -, product handles * and /, and factor handles
            // unary minus, brackets, names and numbers. So * and / bind tighter, and each level
            // reads left to right. Example: with value 80, "x*0.5+10" gives 40.0 + 10 = 50.0,
            // which parse rounds to 50.00.
            return new Object() {
                // Shared cursor into expr, advanced by every level of the parser.
                int pos;

                BigDecimal sum() {
                    BigDecimal v = product();
                    while (pos < expr.length() && (expr.charAt(pos) == '+' || expr.charAt(pos) == '-')) {
                        v = expr.charAt(pos++) == '+' ? v.add(product()) : v.subtract(product());
                    }
                    return v;
                }

                BigDecimal product() {
                    BigDecimal v = factor();
                    while (pos < expr.length() && (expr.charAt(pos) == '*' || expr.charAt(pos) == '/')) {
                        // DECIMAL64 precision lets quotients such as 1/3 be computed instead of
                        // throwing for a non-terminating expansion.
                        v = expr.charAt(pos++) == '*' ? v.multiply(factor()) : v.divide(factor(), MathContext.DECIMAL64);
                    }
                    return v;
                }

                BigDecimal factor() {
                    // A formula that ends right after an operator runs charAt past the end; the
                    // exception is caught below and gives null.
                    char c = expr.charAt(pos);
                    if (c == '-') {
                        pos++;
                        return factor().negate();
                    }
                    if (c == '(') {
                        pos++;
                        BigDecimal v = sum();
                        pos++;
                        return v;
                    }
                    int start = pos;
                    // Any name, whatever its letters, stands for the assessment value, so x and
                    // value1 read the same.
                    if (Character.isLetter(c)) {
                        while (pos < expr.length() && Character.isLetterOrDigit(expr.charAt(pos))) {
                            pos++;
                        }
                        return value;
                    }
                    while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
                        pos++;
                    }
                    // Digits and dots are taken together, so text such as "1.2.3" fails BigDecimal
                    // parsing and ends as null.
                    return new BigDecimal(expr.substring(start, pos));
                }

                BigDecimal parse() {
                    BigDecimal v = sum();
                    // Characters left unread, such as a stray symbol, make the result null;
                    // otherwise it is rounded half up to two decimals.
                    return pos == expr.length() ? v.setScale(2, BigDecimal.ROUND_HALF_UP) : null;
                }
            }.parse();
        } catch (RuntimeException e) {
            // Any runtime failure, including division by zero, means "no result", so
            // calculateScore moves on to later rules.
            return null;
        }
    }

    private static BigDecimal toDecimal(Object value) {
        try {
            return value == null || StringUtils.isBlank(value) ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date toDate(String text) {
        try {
            // Text that is not in yyyy-MM-dd form gives null, so a bad filter date is ignored
            // instead of failing the query.
            return StringUtils.isBlank(text) ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        // Null gives an empty list, and pieces are trimmed with empty ones dropped, so "a, ,b"
        // yields [a, b].
        for (String part : text == null ? new String[0] : text.split(",")) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
