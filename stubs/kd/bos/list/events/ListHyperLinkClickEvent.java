/* Stand-in for the host platform (kd.bos): a hyperlink column of a list row was clicked. */
package kd.bos.list.events;

import kd.bos.form.events.HyperLinkClickEvent;

public class ListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }
}
