/*
 * Passes a flat query straight to the platform query service and returns its plain result rows,
 * not fully loaded entity objects.
 */
package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ORM查询工具
 */
public class ORMUtil {

    /**
     * 平铺查询,字段可带别名("路径 别名"),按orderBy排序
     */
    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entity, selectFields, filters, orderBy);
    }
}
