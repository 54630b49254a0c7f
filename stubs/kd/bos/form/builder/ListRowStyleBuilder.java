/* Stand-in for the host platform (kd.bos): builds a row style of a grid and sends it to the client ("setRowStyle"). */
package kd.bos.form.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {
    private int[] rows = new int[0];
    private String backColor;
    private final Map<String, Object> style = new HashMap<>();
    private final Map<String, Object> action = new HashMap<>();

    public void setRows(int[] rows) {
        this.rows = rows.clone();
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public Map<String, Object> buildStyle() {
        style.put("bc", backColor);
        return style;
    }

    public Map<String, Object> build() {
        action.put("rows", rows.clone());
        action.put("style", style);
        return action;
    }

    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.invokeControlMethod(key, "setRowStyle", action);
    }
}
