/* Stand-in for the host platform (kd.bos): the state a form opens in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
