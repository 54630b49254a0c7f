/* Stand-in for the host platform (kd.bos): pushes the selected source rows to target bills by the push rule in metadata, and saves them. */
package kd.bos.servicehelper.botp;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Convert;
import kd.bos.host.Store;

public final class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rule = Convert.rule(args.getSourceEntityNumber(), args.getTargetEntityNumber());
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("没有从 " + args.getSourceEntityNumber() + " 到 " + args.getTargetEntityNumber() + " 的转换规则");
            result.getBillReports().add(new kd.bos.entity.botp.runtime.SourceBillReport(result.getMessage()));
            return result;
        }
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Store.load(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                continue;
            }
            for (DynamicObject target : Convert.push(args.getSourceEntityNumber(), rule, source)) {
                Store.save(target);
                result.getTargetBillIds().add(target.getPkValue());
            }
        }
        return result;
    }
}
