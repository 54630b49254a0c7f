/*
 * Stand-in for the host platform's early-warning engine: runs one scheme. The data source plug-in
 * gives the filters, the store is queried for whole objects of the data source entity, and the
 * write-out plug-in gets the rows found; the rows as it leaves them are returned.
 */
package kd.bos.host;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnWriteOut;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class EarlyWarn {
    private EarlyWarn() {
    }

    public static DynamicObjectCollection run(String entity, String dataSourcePlugin, String writeOutPlugin,
            FilterCondition condition, Map<String, Object> customCondition) {
        EarlyWarnContext context = new EarlyWarnContext(customCondition);
        DefaultEarlyWarnBillDataSource source = Host.create(dataSourcePlugin);
        List<QFilter> filters = source.buildFilter(entity, condition, context);
        DynamicObjectCollection rows = new DynamicObjectCollection(null, null,
                Arrays.asList(BusinessDataServiceHelper.load(entity, "", filters.toArray(new QFilter[0]))));
        IEarlyWarnWriteOut writeOut = Host.create(writeOutPlugin);
        writeOut.writeOut(rows, context);
        return rows;
    }
}
