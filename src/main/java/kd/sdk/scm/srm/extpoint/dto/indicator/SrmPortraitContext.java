/*
 * Plain bean holding the filters and precomputed figures of one supplier portrait;
 * ISrmPortraitStatistic fills it, writes it as JSON through its getters and reads it back through
 * its setters.
 */
package kd.sdk.scm.srm.extpoint.dto.indicator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 供应商画像上下文: the master-data supplier, the orgs, the date range, the currency and the
 * custom values the portrait tabs show. Kept as JSON in the portrait page's cache.
 */
public class SrmPortraitContext {
    private Long supplierId;
    /**
     * Matched with an "in" condition by wrapCommonFilter, so a row of any listed org counts.
     */
    private List<Long> orgIds;
    /**
     * dateFrom and dateTo are both inclusive bounds in wrapCommonFilter.
     */
    private Date dateFrom;
    private Date dateTo;
    private Long currId;
    /**
     * Starts as an empty map, so values can be put without calling the setter first; it carries
     * contract sums and order counts under keys such as totalallamount and confirm.
     */
    private Map<String, Object> customParam = new HashMap<>();

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public Long getCurrId() {
        return currId;
    }

    public void setCurrId(Long currId) {
        this.currId = currId;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
