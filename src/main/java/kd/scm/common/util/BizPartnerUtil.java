/*
 * Finds the user ids linked to the given business partners through enabled supplier-user records.
 */
package kd.scm.common.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴工具
 */
public class BizPartnerUtil {

    /**
     * 商务伙伴下已启用的供应商用户id
     */
    public static List<Long> getSupEnableUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        QFilter filter = new QFilter("bizpartner.id", "in", bizPartnerIds).and("enable", "=", "1");
        // Each distinct user id appears once, in the order the query returns it.
        return QueryServiceHelper.query("pur_supuser", "user", new QFilter[]{filter}).stream()
                .map(row -> row.getLong("user")).distinct().collect(Collectors.toList());
    }
}
