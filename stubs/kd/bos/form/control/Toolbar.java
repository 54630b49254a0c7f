/* Stand-in for the host platform (kd.bos): a toolbar; its items are clicked by key, files uploaded through it. */
package kd.bos.form.control;

import java.util.ArrayList;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    public void addUploadListener(UploadListener listener) {
        addListener(UploadListener.class, listener);
    }

    /** The user uploads files (urls in the attachment file service) through the toolbar: afterUpload. */
    public void upload(Object... urls) {
        UploadEvent e = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(getListeners(UploadListener.class))) {
            l.afterUpload(e);
        }
    }
}
