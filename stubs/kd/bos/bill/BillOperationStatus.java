/* Stand-in for the host platform (kd.bos): the state a bill opens in. */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT, SUBMIT
}
