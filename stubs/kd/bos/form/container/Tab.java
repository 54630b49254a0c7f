/* Stand-in for the host platform (kd.bos): a tab control; it remembers the selected page. */
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(TabSelectListener.class, listener);
    }

    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public void activateTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
