/* Stand-in for the host platform (kd.bos): a form is about to open; a plug-in may keep it shut. */
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.CancelEventArgs;

public class PreOpenFormEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private String cancelMessage;
    private FormShowParameter cancelFormShowParameter;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }

    public void setCancelFormShowParameter(FormShowParameter cancelFormShowParameter) {
        this.cancelFormShowParameter = cancelFormShowParameter;
    }
}
