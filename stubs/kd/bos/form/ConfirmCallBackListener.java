/* Stand-in for the host platform (kd.bos): which plug-in hears a message box answered, under what id. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in that asked, or null when every plug-in of the form hears the answer. */
    public IFormPlugin getPlugin() {
        return plugin;
    }
}
