/*
 * Shifts dates and pins them to the start or end of their day through a Calendar in the default
 * time zone.
 */
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 加减天数;天数为空时返回null
     */
    public static Date addDays(Date date, Integer days) {
        if (date == null || days == null) {
            return null;
        }
        return add(date, Calendar.DATE, days);
    }

    /**
     * Unlike addDays, the date must not be null here.
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * 当天开始 00:00:00.000
     */
    public static Date getDayStart(Date date) {
        // Keeps the day and replaces the time: 14:35:10.250 becomes 00:00:00.000.
        return dayAt(date, 0, 0, 0, 0);
    }

    /**
     * 当天结束 23:59:59
     */
    public static Date formatEndDate(Date date) {
        // Milliseconds are set to 0, so the result is 23:59:59.000, not the last instant of the
        // day.
        return dayAt(date, 23, 59, 59, 0);
    }

    private static Date dayAt(Date date, int hour, int minute, int second, int milli) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, milli);
        return c.getTime();
    }

    public static String date2str(Date date, String pattern) {
        // Builds a new formatter on each call, so no formatter is shared between callers; a null
        // date gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
