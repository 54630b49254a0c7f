/* Stand-in for the host platform (kd.bos): date arithmetic. */
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

public final class KDDateUtils {
    private KDDateUtils() {
    }

    public static Date addYears(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }
}
