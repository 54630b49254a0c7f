/*
 * Opens the supplier portrait and hands its context to the portrait's tabs through the page cache.
 * viewSrmPortraitInfo builds the context, precomputes contract sums and order confirmation counts
 * into customParam, opens srm_portrait, writes the context as JSON under CONTEXT_CACHE_KEY and
 * then opens the contract and order tabs inside that page. getContextFromCache is the reading side
 * of the same key.
 */
package kd.sdk.scm.srm.extpoint.portait;

import java.math.BigDecimal;
import java.util.Collections;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;

/**
 * 供应商画像统计
 */
public interface ISrmPortraitStatistic {

    /**
     * The writer and the reader both use this key, so they must agree on it.
     */
    String CONTEXT_CACHE_KEY = "srmportraitcontext";

    /**
     * 打开供应商画像: the context (master-data supplier, current org, the last twelve months, the
     * supplier's currency, contract amounts, order confirmations) goes into the portrait page's
     * cache, then the contract and order tabs open inside the page.
     */
    static void viewSrmPortraitInfo(DynamicObject srmSupplier, IFormView view) {
        SrmPortraitContext context = new SrmPortraitContext();
        // The supplier field of the given object is stored, not the object's own id, and that
        // supplier's currency becomes the currency filter.
        context.setSupplierId(srmSupplier.getLong("supplier"));
        context.setOrgIds(Collections.singletonList(RequestContext.get().getOrgId()));
        context.setDateTo(TimeServiceHelper.now());
        // dateFrom is twelve months before now, so the range covers the last year up to the moment
        // of opening.
        context.setDateFrom(DateUtil.addMonth(context.getDateTo(), -12));
        context.setCurrId(srmSupplier.getLong("supplier.currency"));
        // 合同金额: audited contracts in the currency
        QFilter contracts = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter("supplier", "org", "createtime", context)
                .and("billstatus", "=", "C").and("settlecurrency", "=", context.getCurrId());
        String[] amounts = { "paidpreallamount", "totalallamount", "paidallamount" };
        DynamicObjectCollection rows = QueryServiceHelper.query("conm_purcontract", String.join(",", amounts), contracts.toArray());
        for (String amount : amounts) {
            // Each field name doubles as its customParam key; the reduce starts at zero, so no
            // matching contract gives 0 for all three sums.
            context.getCustomParam().put(amount, rows.stream().map(r -> r.getBigDecimal(amount)).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        // 确认响应数/未确认响应数: audited orders in the currency
        QFilter orders = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter("supplier", "org", "billdate", context)
                .and("curr", "=", context.getCurrId()).and("billstatus", "in", new String[] { "C", "D", "E" });
        int unconfirm = QueryServiceHelper.query("pur_order", "id",
                new QFilter[] { orders, new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()) }).size();
        // confirm is the count of matching orders minus the unconfirmed ones: 10 orders with 3
        // unconfirmed give confirm 7 and unconfirm 3, so every other cfmstatus counts as
        // confirmed.
        context.getCustomParam().put("confirm", QueryServiceHelper.query("pur_order", "id", orders.toArray()).size() - unconfirm);
        context.getCustomParam().put("unconfirm", unconfirm);

        FormShowParameter param = new FormShowParameter();
        param.setFormId("srm_portrait");
        view.showForm(param);
        IFormView page = view.getView(param.getPageId());
        // The cache is written after the portrait page exists and before the tabs open, so the
        // context is already in place when they do.
        page.getPageCache().put(CONTEXT_CACHE_KEY, JSON.toJSONString(context));
        // Each pair is a tab's form id and the key of the container it opens in.
        for (String[] tab : new String[][] { { "srm_portrait_contract", "contractpanel" }, { "srm_portrait_order", "orderpanel" } }) {
            BillShowParameter child = new BillShowParameter();
            child.setFormId(tab[0]);
            child.getOpenStyle().setShowType(ShowType.InContainer);
            child.getOpenStyle().setTargetKey(tab[1]);
            page.showForm(child);
        }
    }

    /**
     * 画像页面缓存中的上下文, or null.
     */
    static SrmPortraitContext getContextFromCache(IPageCache pageCache) {
        String context = pageCache.get(CONTEXT_CACHE_KEY);
        // A page without the key yields null, so callers must handle a missing context.
        return context == null ? null : JSON.parseObject(context, SrmPortraitContext.class);
    }
}
