/* Stand-in for the host platform (kd.bos): attachments of (form, pk, panel), held in memory. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new HashMap<>();

    private AttachmentServiceHelper() {
    }

    /** Attaches a file (name, url, size ...) to a panel of a bill. */
    public static void upload(String formId, Object pk, String panelKey, Map<String, Object> attachment) {
        ATTACHMENTS.computeIfAbsent(formId + "|" + pk + "|" + panelKey, k -> new ArrayList<>()).add(attachment);
    }

    public static void clear() {
        ATTACHMENTS.clear();
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        return new ArrayList<>(ATTACHMENTS.getOrDefault(formId + "|" + pk + "|" + panelKey, new ArrayList<>()));
    }
}
