/* Stand-in for the host platform (kd.bos): an attachment panel holding the attachments bound to it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> data = new ArrayList<>();

    public void bindData(List<Map<String, Object>> attachments) {
        this.data = new ArrayList<>(attachments);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return data;
    }
}
