/* Stand-in for the host platform (kd.bos): the operation key and the objects an operation works on. */
package kd.bos.entity.plugin.args;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operationKey;
    private DynamicObject[] dataEntities;
    private boolean cancel;

    public OperationArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source);
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
