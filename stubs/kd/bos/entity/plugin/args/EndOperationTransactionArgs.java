/* Stand-in for the host platform (kd.bos): arguments of one step of an operation. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationArgs {
    private static final long serialVersionUID = 1L;

    public EndOperationTransactionArgs(Object source, String operationKey, DynamicObject[] dataEntities) {
        super(source, operationKey, dataEntities);
    }
}
