/* Stand-in for the host platform (kd.bos): what base-data object to open. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
