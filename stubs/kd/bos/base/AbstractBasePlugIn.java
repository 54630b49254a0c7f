/* Stand-in for the host platform (kd.bos): the base of base-data plug-ins. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
