/* Stand-in for the host platform (kd.bos): the object-relational service over the in-memory store. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.RowSet;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Query.heads(entityName, filters).isEmpty();
    }

    /** The rows from start, at most limit of them. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, orderBy, -1);
        List<DynamicObject> page = new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return RowSet.of(selectFields, new DynamicObjectCollection(rows.getDynamicObjectType(), null, page));
    }

    /**
     * This stub ignores distinct and counts every matching row; the platform, given distinct,
     * counts only the field's distinct values.
     */
    public int count(String algoKey, String entityName, String field, QFilter[] filters, WithDistinctable distinct) {
        return Query.query(entityName, field, filters, null, -1).size();
    }
}
