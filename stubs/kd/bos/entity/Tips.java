/* Stand-in for the host platform (kd.bos): a tip shown on a control (text, type, trigger). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;
    private String type;
    private boolean showIcon;
    private String triggerType;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }
}
