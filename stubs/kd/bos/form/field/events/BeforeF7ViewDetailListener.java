/* Stand-in for the host platform (kd.bos): hears the detail of a base-data field about to open. */
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
