/* Stand-in for the host platform (kd.bos): a hyperlink of a list row was clicked; it may be cancelled. */
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return this;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
