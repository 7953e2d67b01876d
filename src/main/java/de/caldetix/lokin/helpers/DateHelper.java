package de.caldetix.lokin.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the times the timeline, chats and comments show, and measures spans in minutes.
 */
public class DateHelper {

    /** The clock time, e.g. "14:05". */
    public static String formatTime(Date date) {
        return formatTime(date, "HH:mm");
    }

    /** The date in the SimpleDateFormat pattern, e.g. "H" or "dd. MMM HH:mm". */
    public static String formatTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(date);
    }

    /** Whole minutes from now until the date, negative when it has passed. */
    public static int getTimeDifference(Date date) {
        return getTimeDifference(Calendar.getInstance().getTime(), date);
    }

    /** Whole minutes from one date to the other. */
    public static int getTimeDifference(Date from, Date to) {
        return (int) ((to.getTime() - from.getTime()) / (60 * 1000));
    }

    /**
     * A span of minutes as text: "45 Min." below an hour, else hours and minutes, e.g.
     * "1 Std. 5 Min." or "2 Std.".
     */
    public static String formatMinutes(int minutes) {
        if (minutes < 60) {
            return minutes + " Min.";
        }
        int hours = minutes / 60;
        int rest = minutes % 60;
        return rest == 0 ? hours + " Std." : hours + " Std. " + rest + " Min.";
    }

    /** True when the time lies before the start or after the end. */
    public static boolean isOutsideTimeRange(Date time, Date start, Date end) {
        return time.before(start) || time.after(end);
    }
}
