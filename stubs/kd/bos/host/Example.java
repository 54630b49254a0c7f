/*
 * Stand-in for the host platform: a short example that does the host's part. It signs a user in,
 * stores two users and a score task, opens the scorer transfer dialog as the scoring form would,
 * picks the new scorer, accepts, and prints what the form then shows.
 */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Host.signIn(1L, 100L);
        DynamicObject alice = user("alice");
        DynamicObject bob = user("bob");
        DynamicObject score = BusinessDataServiceHelper.newDynamicObject("srm_score");
        score.set("billno", "PF-0001");
        DynamicObject line = score.getDynamicObjectCollection("entry").addNew()
                .getDynamicObjectCollection("subentry").addNew();
        line.set("scorer", alice);
        Store.save(score);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("srm_scorertasktransfer");
        p.setCustomParam("curscorer", alice.getPkValue().toString());
        p.setCustomParam("transferinfo", score.getPkValue() + "-" + line.getPkValue());
        FormView dialog = Host.open(p);
        System.out.println("old scorer: " + ((DynamicObject) dialog.getModel().getValue("olduser")).getString("name"));

        dialog.setFieldValue("newvalue", bob.getPkValue());
        dialog.clickButton("accept");
        DynamicObject saved = Store.get("srm_score", score.getPkValue());
        System.out.println("closed: " + dialog.isClosed() + ", returned: " + dialog.getReturnData());
        System.out.println("scorer of PF-0001 now: " + saved.getDynamicObjectCollection("entry").get(0)
                .getDynamicObjectCollection("subentry").get(0).getDynamicObject("scorer").getString("name"));
    }

    private static DynamicObject user(String name) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", name);
        return Store.save(user);
    }
}
