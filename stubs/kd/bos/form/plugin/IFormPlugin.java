/* Stand-in for the host platform (kd.bos): a form plug-in. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();
}
