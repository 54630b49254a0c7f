/*
 * Looks up company registration data by the name typed into a supplier registration form and
 * copies the non-null values into the form. It also keeps one copy per company name in
 * srm_bizinfo. loadBusinessInfos later reads that copy back as a CompanyInfo, matched on the
 * registration's name. The two methods share only that stored entity, so loadBusinessInfos returns
 * null until input has saved a record under the same name.
 */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.cloudkingdee.CloudDataUtils;
import kd.scm.common.cloudkingdee.CompanyInfo;

/**
 * 供应商注册业务规则:按企业名称取大数据工商信息
 */
public class BusinessRulesServiceUtils {

    /** 留存的工商信息,按企业名称 */
    private static final String BIZINFO = "srm_bizinfo";

    /**
     * Shared by the load in input and the query in loadBusinessInfos; a column left out here is
     * neither read back nor compared.
     */
    private static final String FIELDS = "name,creditcode,legalperson,address,establishdate";

    /**
     * 企业名称录入后查询工商信息,回填信用代码、法人、注册地址、成立日期,并留存供打开时比对
     */
    public static void input(IFormView view, IDataModel model, String propertyName, Object oldValue) {
        Object name = model.getValue(propertyName);
        // A null field value is passed on as null, and when the lookup gives no result the method
        // returns before touching either the form or the store.
        CompanyInfo info = CloudDataUtils.getCompanyInfo(name == null ? null : name.toString());
        if (info == null) {
            return;
        }
        // fill skips null values, so a field the lookup leaves empty keeps whatever the user
        // already entered.
        fill(model, "societycreditcode", info.getSocialCreditCode());
        fill(model, "artificialperson", info.getLegalPerson());
        fill(model, "regaddress", info.getAddress());
        fill(model, "regdate", info.getEstablisDate());
        // The first record with the same name is reused and updated, so repeated lookups do not
        // add duplicates. The key is the name returned by the lookup, not the text typed.
        DynamicObject[] found = BusinessDataServiceHelper.load(BIZINFO, FIELDS, nameFilter(info.getName()));
        DynamicObject stored = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(BIZINFO);
        stored.set("name", info.getName());
        stored.set("creditcode", info.getSocialCreditCode());
        stored.set("legalperson", info.getLegalPerson());
        stored.set("address", info.getAddress());
        stored.set("establishdate", info.getEstablisDate());
        SaveServiceHelper.save(new DynamicObject[] {stored});
    }

    /**
     * 注册资料对应企业留存的工商信息,没有时为null
     */
    public static Object loadBusinessInfos(DynamicObject supplierReg) {
        String name = supplierReg.getString("name");
        // The registration name is trimmed before matching, while input stores the lookup's name
        // as given, so the two must agree exactly for a hit.
        DynamicObject stored = name == null ? null : QueryServiceHelper.queryOne(BIZINFO, FIELDS, nameFilter(name.trim()));
        return stored == null ? null : new CompanyInfo(stored.getString("name"), stored.getString("creditcode"),
                stored.getString("legalperson"), stored.getString("address"), stored.getDate("establishdate"));
    }

    private static QFilter[] nameFilter(String name) {
        return new QFilter[] {new QFilter("name", "=", name)};
    }

    private static void fill(IDataModel model, String key, Object value) {
        if (value != null) {
            model.setValue(key, value);
        }
    }
}
