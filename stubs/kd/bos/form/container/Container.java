/* Stand-in for the host platform (kd.bos): a container of other controls. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapsible;

    public void setCollapse(boolean collapse) {
        this.collapsible = collapse;
    }

    public boolean isCollapse() {
        return collapsible;
    }
}
