/*
 * Finds a supplier's admission record in srm_supcategory for one organization plus either a
 * category or a material, reading only its id and audit status.
 */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商品类库(srm_supcategory)
 */
public class SrmCategoryLibUtil {

    /**
     * 供应商在组织下某品类的准入记录;品类为0时为组织级准入记录
     */
    public static DynamicObject querySupplierCategory(long supplierId, long orgId, long categoryId) {
        return query(supplierId, orgId, new QFilter("category.id", "=", categoryId));
    }

    /**
     * 供应商在组织下某品类(B)或物料(A)的准入记录
     */
    public static DynamicObject querySupplierCategoryOrMaterial(long supplierId, long orgId, long id, String type) {
        // Only type "A" switches the filter to the material; any other type, null included,
        // filters on category.
        return query(supplierId, orgId, new QFilter("A".equals(type) ? "material.id" : "category.id", "=", id));
    }

    private static DynamicObject query(long supplierId, long orgId, QFilter filter) {
        // All three conditions are ANDed, so a record must match supplier, organization and the
        // extra filter together.
        QFilter qf = new QFilter("supplier.id", "=", supplierId).and(new QFilter("org.id", "=", orgId)).and(filter);
        return QueryServiceHelper.queryOne("srm_supcategory", "id,auditstatus", qf.toArray());
    }
}
