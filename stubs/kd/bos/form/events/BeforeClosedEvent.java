/* Stand-in for the host platform (kd.bos): a form is about to close. */
package kd.bos.form.events;

import kd.bos.form.control.events.CancelEventArgs;

public class BeforeClosedEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
