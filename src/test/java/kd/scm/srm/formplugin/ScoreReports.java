/*
 * Builds the shared fixture for the score report tests: users, index classes, indexes, evaluation
 * type, scheme, supplier, a group plan and a plan in E. report saves a score task with fixed
 * scorer rows and a report stored under the task's pk, so a form opened on the report finds its
 * task by that pk. The static helpers open a bill or the report list, answer the dialog a form
 * opened last, read stored fields back and format decimals for comparison. Each instance saves new
 * records, so every test gets its own plan and group.
 */
package kd.scm.srm.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** Score tasks and their reports (one pk for both) as users have them, and the forms that show them. */
final class ScoreReports {
    final DynamicObject alice = Records.save("bos_user", "name", "alice");
    final DynamicObject bob = Records.save("bos_user", "name", "bob");
    /**
     * Index type; its name "Quality" becomes the radar axis name on the report bill.
     */
    final DynamicObject type = Records.save("srm_indexclass", "number", "01", "name", "Quality", "lowestscore", "1");
    /**
     * Index class under the type, joined to the indexes below.
     */
    final DynamicObject cls = Records.save("srm_indexclass", "number", "0101", "lowestscore", "2");
    final DynamicObject quality = Records.save("srm_index", "score", dec(100), "scoretype", "1", "isdeduct", false, "indexclass", cls, "indextype", type);
    /**
     * Deduct index worth 10 points; the scores entered on it count negatively.
     */
    final DynamicObject penalty = Records.save("srm_index", "score", dec(10), "scoretype", "1", "isdeduct", true, "indexclass", cls, "indextype", type);
    final DynamicObject evatype = Records.save("srm_evatype");
    final DynamicObject scheme = Records.save("srm_scheme");
    final DynamicObject supplier = Records.save("bd_supplier", "name", "ACME");
    final DynamicObject group = Records.save("srm_groupevaplan", "cansumcalculate", "0");
    /**
     * All reports of one instance hang under this plan, which sits in E under the group.
     */
    final DynamicObject plan = Records.save("srm_evaplan", "bizstatus", "E", "groupevaplanno", Records.id(group));

    /**
     * Built from the string form, so dec(88) yields an exact 88 with no binary fraction.
     */
    static BigDecimal dec(Object v) {
        return new BigDecimal(v.toString());
    }

    /** A task: alice 80 and bob 60 (answer -1) on quality (weight 50), alice 10 on the deduct index where bob abstains; its report. */
    DynamicObject report(String billno, String bizstatus) {
        // The task's status starts the same as the report's.
        DynamicObject score = Records.make("srm_score", "billno", billno, "name", "task " + billno, "bizstatus", bizstatus,
                "taskbillid", Records.id(plan), "supplier", supplier, "bizbillno", billno + "-PO");
        DynamicObject q = Records.row(score, "entry", "index", quality, "indexweight", dec(50));
        Records.row(q, "subentry", "scorer", alice, "score", dec(80), "scorerweight", dec(50), "scorerscored", true);
        // Bob's value of -1 is what the bill shows as a blank value, while his score of 60 still
        // counts toward the totals.
        Records.row(q, "subentry", "scorer", bob, "score", dec(60), "scorerweight", dec(50), "value", dec(-1), "scorerscored", true);
        DynamicObject p = Records.row(score, "entry", "index", penalty, "indexweight", dec(50));
        Records.row(p, "subentry", "scorer", alice, "score", dec(10), "scorerweight", dec(100), "scorerscore", dec(10), "scorerscored", true);
        // An abstaining scorer row that produces no line on the report.
        Records.row(p, "subentry", "scorer", bob, "abstain", true);
        Store.save(score);
        // billstatus C is audited, which the list requires; taskbillno P-1 is what summary approve
        // groups by.
        DynamicObject rpt = Records.make("srm_scorerpt", "billno", billno, "name", "task " + billno, "billstatus", "C", "bizstatus", bizstatus,
                "taskbillid", Records.id(plan), "taskbillno", "P-1", "evatype", evatype, "scheme", scheme, "supplier", supplier);
        // Report and task share one pk, which the forms and operations use to find a report's
        // task.
        rpt.setPkValue(score.getPkValue());
        return Store.save(rpt);
    }

    static FormView bill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return Host.open(p);
    }

    static FormView list() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("srm_scorerpt");
        return Host.open(p);
    }

    /** The user confirms the dialog the form opened last with a result. */
    static void answer(FormView form, String result) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("result", result);
        data.put("cfmOption", "checked");
        FormView dialog = form.lastShownForm();
        dialog.returnDataToParent(data);
        dialog.close();
    }

    /**
     * Reads the stored record by entity name and pk, not the object in hand, so callers see what
     * forms and operations saved.
     */
    static String stored(DynamicObject obj, String field) {
        return Store.get(obj.getDataEntityType().getName(), obj.getPkValue()).getString(field);
    }

    /**
     * stripTrailingZeros turns 20.0000000000 into 2E+1, and toPlainString gives back "20";
     * -5.0000000000 becomes "-5".
     */
    static String num(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }
}
