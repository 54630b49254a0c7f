/* Stand-in for the host platform (kd.bos): a container of other controls (metadata "containers": key -> child keys). */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    private boolean collapsible;

    public void setCollapse(boolean collapse) {
        this.collapsible = collapse;
    }

    public boolean isCollapse() {
        return collapsible;
    }

    /** The controls inside the container, as the form metadata lists them. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        JSONObject containers = ((FormView) view).getMeta().raw.getJSONObject("containers");
        JSONArray keys = containers == null ? null : containers.getJSONArray(key);
        for (int i = 0; keys != null && i < keys.size(); i++) {
            items.add(view.getControl(keys.getString(i)));
        }
        return items;
    }
}
