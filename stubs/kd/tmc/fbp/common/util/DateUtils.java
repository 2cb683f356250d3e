// Stand-in for the foundation library (kd.tmc.fbp): date arithmetic.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDException;

public final class DateUtils {
    private DateUtils() {
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDException("Not a date in " + pattern + ": " + text);
        }
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = calendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** n months back. */
    public static Date getLastMonth(Date date, int n) {
        return add(date, Calendar.MONTH, -n);
    }

    /** The last day of the date's month. */
    public static Date getMaxMonthDate(Date date) {
        return getLastDayOfMonth(date);
    }

    /** The last day of the month offset months away: -1 from any day in May is 30 April. */
    public static Date getLastDateOfAnyMonth(Date date, int offset) {
        return getLastDayOfMonth(add(getFirstDayOfMonth(date), Calendar.MONTH, offset));
    }

    /** n days back. */
    public static Date getLastDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, -n);
    }

    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, n);
    }

    public static int getDiffMinute(Date from, Date to) {
        return (int) ((to.getTime() - from.getTime()) / 60000L);
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = calendar(getDataFormat(date, true));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return add(getFirstDayOfMonth(date), Calendar.MONTH, 1);
    }

    public static Date getLastDayOfMonth(Date date) {
        return getLastDay(getFirstDateOfNextMonth(date), 1);
    }

    /** The day of a year, month (1 to 12) and day of month. */
    public static Date getAppointDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /** The date's day at 00:00:00 when start is true, else at 23:59:59. */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        calendar.set(Calendar.MINUTE, start ? 0 : 59);
        calendar.set(Calendar.SECOND, start ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
