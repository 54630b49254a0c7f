/*
 * Seeds suppliers with dated attachment rows, runs the supplier early-warning scheme through
 * EarlyWarn with the data-source and write-out plugins, and checks which suppliers and rows come
 * back. A last test calls the aptitude message and supplier-user helpers directly. Every fixture
 * date is an offset from today through day(), so the expectations hold on any run date. The
 * optional warnday custom parameter sets how far ahead the window reaches.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.host.EarlyWarn;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.formplugin.warn.SrmNewWarnDataSourcePlugin;
import kd.scm.srm.formplugin.warn.SrmNewWarnWriteOutPlugin;
import kd.scm.srm.formplugin.warn.SrmWarnConditionService;

/** Supplier expiry warnings: the scheme's data source and write-out, and the aptitude helpers. */
class SupplierWarnTest {

    @BeforeEach
    void setUp() {
        Host.signIn(1L, 100L);
    }

    private static Date day(int n) {
        return DateUtil.addDays(TimeServiceHelper.today(), n);
    }

    /**
     * A null days value is still stored under warnday, and that is how the tests reach the 30-day
     * default.
     */
    private static Map<String, Object> warnday(Integer days) {
        Map<String, Object> map = new HashMap<>();
        map.put("warnday", days);
        return map;
    }

    /** A supplier with attachments and class attachments given as {date, longterm} pairs. */
    private static DynamicObject supplier(String name, String status, Object[] atts, Object... clsAtts) {
        DynamicObject s = Records.make("srm_supplier", "name", name, "status", status);
        // Pairs are read two at a time, so an odd-length array throws
        // ArrayIndexOutOfBoundsException on its last date.
        for (int i = 0; i < atts.length; i += 2) {
            Records.row(s, "attachentry", "attdateto", atts[i], "longterm", atts[i + 1]);
        }
        for (int i = 0; i < clsAtts.length; i += 2) {
            Records.row(s, "materialclassattentry", "clsattdateto", clsAtts[i], "clslongterm", clsAtts[i + 1]);
        }
        return Store.save(s);
    }

    /**
     * Only suppliers with status C pass the filter, so E, with status A, never appears even though
     * its attachment is in the window.
     */
    private static DynamicObjectCollection run(Map<String, Object> custom) {
        return EarlyWarn.run("srm_supplier", SrmNewWarnDataSourcePlugin.class.getName(), SrmNewWarnWriteOutPlugin.class.getName(),
                new FilterCondition().addRow("status", "=", "C"), custom);
    }

    /**
     * Keeps the order of the returned rows, so the assertions also fix that order.
     */
    private static List<String> names(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    private static List<Date> dates(DynamicObject supplier, String entry, String field) {
        return supplier.getDynamicObjectCollection(entry).stream().map(r -> r.getDate(field)).collect(Collectors.toList());
    }

    @Test
    void dataSourceFindsSuppliersWithAttachmentsExpiringInTheWindow() {
        // With warnday 7 the window runs from today to today + 7. A's day(3) is in. B is out
        // because all its rows are longterm. C is in through its class attachment dated today,
        // although its own attachment has lapsed. D's day(10) is past the window.
        supplier("A", "C", new Object[]{day(3), false});
        supplier("B", "C", new Object[]{day(3), true}, day(3), true);
        supplier("C", "C", new Object[]{day(-5), false}, day(0), false);
        supplier("D", "C", new Object[]{day(10), false});
        supplier("E", "A", new Object[]{day(3), false});

        assertEquals(Arrays.asList("A", "C"), names(run(warnday(7))));
        // No warning days: the window ends at today + 30.
        assertEquals(Arrays.asList("A", "C", "D"), names(run(warnday(null))));
    }

    @Test
    void writeOutKeepsOnlyTheRowsInTheWindow() {
        supplier("A", "C", new Object[]{day(2), false, day(20), false, null, false}, day(5), false, day(-3), false);

        // The write-out trims the supplier's entries to the rows inside the window. The day(20)
        // row is dropped with warnday 7, and the undated row and the day(-3) class row are dropped
        // in both runs.
        DynamicObject a = run(warnday(7)).get(0);
        assertEquals(Collections.singletonList(day(2)), dates(a, "attachentry", "attdateto"));
        assertEquals(Collections.singletonList(day(5)), dates(a, "materialclassattentry", "clsattdateto"));

        a = run(warnday(null)).get(0);
        assertEquals(Arrays.asList(day(2), day(20)), dates(a, "attachentry", "attdateto"));
        assertEquals(Collections.singletonList(day(5)), dates(a, "materialclassattentry", "clsattdateto"));
    }

    @Test
    void aptitudeMessageAndSupplierUsers() {
        DynamicObject s = Records.make("srm_supplier", "name", "A");
        Records.row(s, "entry_aptitude", "aptitudename", "ISO9001", "dateto", day(5));
        Records.row(s, "entry_aptitude", "aptitudename", "Licence", "dateto", day(60));
        Records.row(s, "entry_aptitude", "aptitudename", "Old", "dateto", day(-3));
        DynamicObject other = Records.make("srm_supplier", "name", "B");
        Records.row(other, "entry_aptitude", "aptitudename", "Other", "dateto", day(2));
        Store.save(other);
        DynamicObject bp = Records.save("bd_bizpartner", "name", "BP");
        DynamicObject bp2 = Records.save("bd_bizpartner", "name", "BP2");
        s.set("supplier", Records.save("bd_supplier", "name", "A", "bizpartner", bp));
        Store.save(s);
        DynamicObject u1 = Records.save("bos_user", "name", "u1");
        Records.save("pur_supuser", "bizpartner", bp, "user", u1, "enable", "1");
        // u2 is linked but disabled, and u3 belongs to another business partner, so only u1 is
        // expected back through s.supplier.bizpartner.
        Records.save("pur_supuser", "bizpartner", bp, "user", Records.save("bos_user", "name", "u2"), "enable", "0");
        Records.save("pur_supuser", "bizpartner", bp2, "user", Records.save("bos_user", "name", "u3"), "enable", "1");

        StringBuilder message = new StringBuilder("Expiring:");
        // Only ISO9001 at day 5 is reported: Licence at day 60 is too far ahead, Old at day -3 has
        // expired, and B's aptitude belongs to another supplier. Each reported aptitude adds one
        // line, starting with a newline, that quotes its name and date.
        SrmWarnConditionService.bulidCostomMessage(message, warnday(7), s);
        assertEquals("Expiring:\n\"ISO9001\"到期日期\"" + day(5) + "\"", message.toString());

        assertEquals(Collections.singletonList(Records.id(u1)), SrmWarnConditionService.getSupplierUserIds(new DynamicObject[]{s}));
        // An empty supplier array gives an empty list, not an error.
        assertTrue(SrmWarnConditionService.getSupplierUserIds(new DynamicObject[0]).isEmpty());
    }
}
