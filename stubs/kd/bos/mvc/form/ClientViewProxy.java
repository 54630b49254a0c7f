/*
 * Stand-in for the host platform (kd.bos): the client of a view. It records each control method
 * called (what the user's browser would do) and removes an attachment from its panel on
 * "removeAttachment".
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;
    private final List<Object[]> invoked = new ArrayList<>();

    ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        invoked.add(new Object[]{key, methodName, args});
        Control control = view.getControl(key);
        if ("removeAttachment".equals(methodName) && control instanceof AttachmentPanel) {
            Object uid = ((Map<?, ?>) args[0]).get("uid");
            List<Map<String, Object>> kept = new ArrayList<>(((AttachmentPanel) control).getAttachmentData());
            kept.removeIf(a -> uid != null && uid.equals(a.get("uid")));
            ((AttachmentPanel) control).bindData(kept);
        }
    }

    /** The control methods called so far: {control key, method, args}. */
    public List<Object[]> getInvoked() {
        return invoked;
    }
}
