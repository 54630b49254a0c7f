/*
 * Stand-in for the host platform (kd.bos): an attachment panel holding the attachments bound to it;
 * until bound it shows those stored for its key on the form's record.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> data;

    public void bindData(List<Map<String, Object>> attachments) {
        this.data = new ArrayList<>(attachments);
    }

    public List<Map<String, Object>> getAttachmentData() {
        if (data == null) {
            data = kd.bos.servicehelper.AttachmentServiceHelper.getAttachments(view.getEntityId(), view.getModel().getPKValue(), key);
        }
        return data;
    }

    /** Attachments the user adds on the page (not saved until the form is). */
    public void upload(List<Map<String, Object>> attachments) {
        getAttachmentData().addAll(attachments);
    }
}
