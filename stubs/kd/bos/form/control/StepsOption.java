/* Stand-in for the host platform (kd.bos): one step of a wizard. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {
    private LocaleString title;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }
}
