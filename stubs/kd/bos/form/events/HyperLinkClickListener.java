/* Stand-in for the host platform (kd.bos): hears hyperlink clicks. */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
