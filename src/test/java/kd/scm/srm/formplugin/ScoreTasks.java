/*
 * Builds the shared fixture for scoring tests and the helpers that put score tasks on top of it.
 * setUp signs in user ME in org 100, then saves two users, two suppliers, two scoring indexes and
 * an evaluation plan into the Store. It reassigns every static field, so each test must call it
 * before task, line, sub or helper read them. A test builds a task, adds lines, saves it itself,
 * and then reads back saved subrows with sub. assertDec compares numbers by value.
 */
package kd.scm.srm.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** What a scorer has: users, suppliers, two indexes with rules, a plan, and score tasks (srm_score) with scorer lines. */
final class ScoreTasks {
    /**
     * ME is both the signed-in user id and the explicit id of the me record, so lines scored by me
     * belong to the current user.
     */
    static final long ME = 1L;
    static DynamicObject me;
    static DynamicObject bob;
    static DynamicObject acme;
    static DynamicObject beta;
    /** Range index: [0,60) scores 50, [60,101) scores 90. */
    static DynamicObject range;
    /** Grade index: "A" scores 95, "B" scores 80. */
    static DynamicObject grade;
    static DynamicObject plan;

    private ScoreTasks() {
    }

    static void setUp() {
        // The org 100 signed in here matches the org 100L that task writes on every score task.
        Host.signIn(ME, 100L);
        me = Records.save("bos_user", "id", ME, "name", "me");
        bob = Records.save("bos_user", "name", "bob");
        acme = Records.save("bd_supplier", "name", "Acme");
        beta = Records.save("bd_supplier", "name", "Beta");
        // Range rules carry bounds and an empty accordance, while grade rules carry zero bounds
        // and an accordance text.
        range = index("Q", "1", new Object[]{0, 60, 50, ""}, new Object[]{60, 101, 90, ""});
        grade = index("G", "3", new Object[]{0, 0, 95, "A"}, new Object[]{0, 0, 80, "B"});
        plan = Records.save("srm_evaplan", "billno", "P-1", "name", "Plan A", "bizstatus", "E");
    }

    /**
     * Saves the index class first, then uses it as both indexclass and indextype. The index gets
     * one generic rule row and one sub row per rules array, and it is saved only once every row is
     * attached.
     */
    private static DynamicObject index(String number, String property, Object[]... rules) {
        DynamicObject cls = Records.save("srm_indexclass", "number", number, "name", number);
        DynamicObject index = Records.make("srm_index", "number", number, "name", number, "property", property, "scoretype", "1",
            "indexclass", cls, "indextype", cls);
        DynamicObject rule = Records.row(index, "entryentity1", "isgenericrule", true);
        // Each r is {valuefrom, valueto, itemscore, accordance}; the first three go through dec,
        // so 60 becomes BigDecimal 60.
        for (Object[] r : rules) {
            Records.row(rule, "subentryentity1", "item1", "r", "valuefrom1", dec(r[0]), "valueto1", dec(r[1]), "itemscore1", dec(r[2]),
                "accordance1", r[3], "veto1", "0");
        }
        return Store.save(index);
    }

    static BigDecimal dec(Object v) {
        // Converting through toString handles ints, longs, strings and BigDecimals the same way; a
        // null v throws NullPointerException.
        return new BigDecimal(v.toString());
    }

    static void assertDec(Object expected, Object actual) {
        // compareTo ignores scale, so assertDec(90, "90.00") passes where BigDecimal.equals would
        // fail.
        org.junit.jupiter.api.Assertions.assertEquals(0, dec(expected).compareTo(dec(actual)), expected + " <> " + actual);
    }

    /** An audited task of the plan on a supplier; add lines, then save. */
    static DynamicObject task(String billno, DynamicObject supplier, String bizstatus) {
        // The task is only built here; callers add lines and save it, and bizstatus is the one
        // state each test picks.
        return Records.make("srm_score", "billno", billno, "name", "Plan A", "billstatus", "C", "bizstatus", bizstatus, "org", 100L,
            "taskbillid", plan.getPkValue(), "taskbillno", "P-1", "supplier", supplier);
    }

    /** An index line of a task, the scorers weighted equally, nothing entered yet. */
    static DynamicObject line(DynamicObject task, DynamicObject index, DynamicObject... scorers) {
        DynamicObject entry = Records.row(task, "entry", "index", index, "indexweight", dec(50));
        for (DynamicObject scorer : scorers) {
            // The weight uses integer division: two scorers get 50 each, three get 33 each (99 in
            // total), and an empty scorers array throws ArithmeticException. A value of -1 marks
            // that nothing is entered yet.
            Records.row(entry, "subentry", "scorer", scorer, "scorerweight", dec(100 / scorers.length), "value", dec(-1),
                "accordance", "");
        }
        return entry;
    }

    static DynamicObject sub(DynamicObject task, int line, int scorer) {
        // Re-reads the task from the Store, so it sees the saved rows and their keys; line and
        // scorer are zero-based.
        return Store.get("srm_score", task.getPkValue()).getDynamicObjectCollection("entry").get(line).getDynamicObjectCollection("subentry").get(scorer);
    }

    /** The scoring form as the workbench opens it for the tasks. */
    static FormView helper(DynamicObject... tasks) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("srm_scorehelper_inh");
        p.setCustomParam("isworkbench", true);
        // The parameter holds the tasks' primary keys joined by commas in argument order, for
        // example "11,12".
        p.setCustomParam("taskbillnos", String.join(",", Arrays.stream(tasks).map(t -> t.getPkValue().toString()).toArray(String[]::new)));
        return Host.open(p);
    }
}
