/* Stand-in for the host platform (kd.bos): an operation is about to run on a form; it may be cancelled. */
package kd.bos.form.events;

import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends kd.bos.form.control.events.CancelEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }
}
