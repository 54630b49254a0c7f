/*
 * Stand-in for the host platform (kd.bos): the background job console. It opens over the view,
 * creates the job's task class by name, runs it in-process, then closes, so the opener's close
 * callback fires.
 */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo info, IFormView view) {
        FormShowParameter console = new FormShowParameter();
        console.setFormId("bos_jobform");
        console.setCaption(info.getCaption());
        console.setCloseCallBack(info.getCloseCallBack());
        view.showForm(console);
        AbstractTask task = Host.create(info.getJobInfo().getTaskClassname());
        task.execute(RequestContext.get(), info.getJobInfo().getParams());
        ((FormView) view).lastShownForm().close();
    }
}
