/* Stand-in for the host platform (kd.bos): hears tab selection. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
