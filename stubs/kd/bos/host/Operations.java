/*
 * Stand-in for the host platform's operation service: runs an operation declared in the entity's
 * metadata (save, submit, unsubmit, audit, unaudit, delete, donothing, new, a status change that
 * sets the declared fields, or a push to a target entity by a field map), firing the operation
 * plug-ins in the host's order. "new" touches no data (the list then opens its bill form in
 * add-new state). A plug-in's business exception fails the operation with its message.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(entity, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return execute(opKey, entity, objs.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject op = FormMeta.of(entity).operation(opKey);
        if (op == null) {
            result.addErrorInfo(new OperateErrorInfo("操作不存在: " + entity + "." + opKey, null));
            return result;
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = op.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            AbstractOperationServicePlugIn plugin = Host.create(names.getString(i));
            plugin.setOption(opt);
            plugin.setOperationResult(result);
            plugins.add(plugin);
        }
        // This stub never calls an onAddValidators step and runs no validators, unlike the host
        // platform's operation service, which lets operation plug-ins add validators and checks
        // the data with them before the transaction begins.
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(op);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            BeforeOperationArgs before = new BeforeOperationArgs(op, opKey, objs);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            objs = before.getDataEntities();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(op, opKey, objs);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            perform(op, entity, objs, result, opt);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(op, opKey, objs);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            AfterOperationArgs after = new AfterOperationArgs(op, opKey, objs);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (KDBizException e) {
            result.getSuccessPkIds().clear();
            result.addErrorInfo(new OperateErrorInfo(e.getMessage(), null));
        }
        return result;
    }

    private static void perform(JSONObject op, String entity, DynamicObject[] objs, OperationResult result, OperateOption opt) {
        String type = op.getString("type");
        for (DynamicObject obj : objs) {
            switch (type) {
                case "save":
                    break;
                case "submit":
                    obj.set("billstatus", "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    obj.set("billstatus", "A");
                    break;
                case "audit":
                    obj.set("billstatus", "C");
                    obj.set("auditor", BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
                    obj.set("auditdate", new Date());
                    break;
                case "status":
                    for (Map.Entry<String, Object> e : op.getJSONObject("set").entrySet()) {
                        // "$name" sets the operation option's variable of that name
                        String v = String.valueOf(e.getValue());
                        obj.set(e.getKey(), v.startsWith("$") ? opt.getVariableValue(v.substring(1)) : e.getValue());
                    }
                    break;
                case "delete":
                    Store.delete(entity, obj.getPkValue());
                    result.getSuccessPkIds().add(obj.getPkValue());
                    continue;
                case "push":
                    for (DynamicObject target : Convert.push(entity, op, obj)) {
                        Store.save(target);
                        result.getSuccessPkIds().add(target.getPkValue());
                    }
                    continue;
                case "new":
                    continue;
                case "donothing":
                    result.getSuccessPkIds().add(obj.getPkValue());
                    continue;
                default:
                    throw new IllegalStateException("unknown operation type " + type);
            }
            Store.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
    }
}
