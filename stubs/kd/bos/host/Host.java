/*
 * Stand-in for the host platform: the entry point that opens forms as the host does, and the
 * session state that tests and the example set up (the signed-in user, a fresh store).
 */
package kd.bos.host;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public final class Host {
    private Host() {
    }

    /** Opens a form (or a list, for a ListShowParameter) as a top-level page. */
    public static FormView open(FormShowParameter parameter) {
        return FormView.open(parameter, null);
    }

    /** Starts a new session: an empty store and the given user signed in to the given org. */
    public static void signIn(long userId, long orgId) {
        Store.clear();
        kd.bos.servicehelper.workflow.WorkflowServiceHelper.clear();
        kd.bos.servicehelper.workflow.EventServiceHelper.fired().clear();
        kd.bos.form.operate.MutexHelper.clear();
        kd.bos.servicehelper.permission.PermissionServiceHelper.clear();
        kd.bos.servicehelper.parameter.SystemParamServiceHelper.clear();
        kd.bos.servicehelper.AttachmentServiceHelper.clear();
        kd.bos.extplugin.PluginProxy.clear();
        kd.bos.servicehelper.message.MailServiceHelper.clear();
        kd.bos.servicehelper.isc.ServiceFlowServiceHelper.clear();
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /** Creates a plug-in or control by class name, as the host does from metadata. */
    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** A view service by interface (IFormView.getService); the stand-in has none unless a part registers one. */
    public static Object service(Class<?> serviceClass) {
        throw new IllegalStateException("no view service " + serviceClass.getName());
    }
}
