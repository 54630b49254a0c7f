/* Stand-in for the host platform (kd.bos): a control is about to be clicked. */
package kd.bos.form.control.events;

public class BeforeClickEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
