/* Stand-in for the host platform (kd.bos): hears hyperlink clicks in a list. */
package kd.bos.list.events;

public interface ListHyperLinkClickListener {
    void hyperLinkClick(ListHyperLinkClickEvent evt);
}
