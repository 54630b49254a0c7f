/* Stand-in for the host platform (kd.bos): hears uploads on a control. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent evt) {
    }
}
