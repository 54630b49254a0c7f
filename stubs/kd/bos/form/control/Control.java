/*
 * Stand-in for the host platform (kd.bos): a control of a form, by key. It keeps the listeners the
 * plug-ins register, by kind, so that the stand-in host can fire the user's actions at them.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addListener(Class<?> kind, Object listener) {
        List<Object> list = listeners.computeIfAbsent(kind, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> kind) {
        return (List<T>) (List<?>) listeners.getOrDefault(kind, new ArrayList<>());
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(ItemClickListener.class, listener);
    }

    public void setVisible(Boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(Boolean enable) {
        view.setEnable(enable, key);
    }
}
