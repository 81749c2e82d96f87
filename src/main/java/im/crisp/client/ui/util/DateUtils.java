package im.crisp.client.ui.util;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import im.crisp.client.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    /**
     * Factory inherited from DateFormat; each call builds a new formatter in the default locale,
     * so no formatter instance is shared between calls.
     */
    public static String formatFullDate(Date date) {
        return SimpleDateFormat
                .getDateInstance(DateFormat.FULL)
                .format(date);
    }

    private static String formatMediumDate(Date date) {
        return SimpleDateFormat
                .getDateInstance(DateFormat.MEDIUM)
                .format(date);
    }

    /**
     * Check whether two dates are on the same day.
     *
     * @param date  date to compare against
     * @param date2 date to compare
     * @return true if dates are on same day, false otherwise
     */
    public static boolean isSameDay(@NonNull Date date, @NonNull Date date2) {
        // Both calendars come from Calendar.getInstance(), so they share time zone and settings,
        // and equals then depends only on the truncated instant.
        return truncateToDay(toCalendar(date))
                .equals(truncateToDay(toCalendar(date2)));
    }

    /**
     * Checks if a given date is today.
     *
     * @param date date to check
     * @return true if date is today, false otherwise
     */
    public static boolean isToday(@NonNull Date date) {
        // "Today" is the current day in the default time zone.
        return truncateToDay(toCalendar(date))
                .equals(truncateToDay(Calendar.getInstance()));
    }

    /**
     * Converts date to calendar format.
     *
     * @param date date
     * @return date in calendar format
     */
    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Clears the time fields in a calendar and returns it.
     *
     * @param calendar date in calendar format
     * @return date in calendar format
     */
    private static Calendar truncateToDay(Calendar calendar) {
        // Mutates and returns the calendar it is given, so callers pass a freshly built instance.
        // Both hour fields and AM_PM are cleared so that none of them keeps the time of day (a
        // leftover PM would count as 12 hours).
        calendar.clear(Calendar.HOUR);
        calendar.clear(Calendar.HOUR_OF_DAY);
        calendar.clear(Calendar.AM_PM);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar;
    }

    /**
     * Format a duration expressed in milliseconds as either days, hours, minutes,
     * seconds or "now".
     *
     * @param context        Calling context
     * @param durationMillis Duration to format in milliseconds
     * @return Formatted duration
     */
    @NonNull
    public static String formatDuration(@NonNull Context context, long durationMillis) {
        Resources resources = context.getResources();
        // The long and int divisions truncate before Math.floor runs, so values round toward zero.
        // For example, 90,000 ms gives sec 90, min 1 and hour 0, which reads as one minute.
        // Negative durations end up as "now".
        int sec = (int) Math.floor(durationMillis / 1000);
        int min = (int) Math.floor(sec / 60);
        int hour = (int) Math.floor(min / 60);
        // Order matters: 24 hours or more gives the day string with no count, and 15 seconds or
        // less counts as "now".
        if (hour >= 24) {
            return resources.getString(R.string.duration_days);
        } else if (hour > 0) {
            return resources.getQuantityString(R.plurals.duration_hour, hour, hour);
        } else if (min > 0) {
            return resources.getQuantityString(R.plurals.duration_minute, min, min);
        } else if (sec > 15) {
            return resources.getString(R.string.duration_second);
        } else {
            return resources.getString(R.string.duration_now);
        }
    }

    /**
     * Format the time elapsed since a given date as either hours, minutes, seconds
     * or "now", or as the date itself once a day or more has passed.
     *
     * @param context  Calling context
     * @param datetime Datetime of the source event
     * @return Formatted elapsed duration
     */
    @NonNull
    public static String formatTimeAgo(@NonNull Context context, Date datetime) {
        Date now = new Date();
        // Positive when datetime is in the past. Future dates give a negative difference and fall
        // through to "now".
        long elapsedMillis = now.getTime() - datetime.getTime();
        Resources resources = context.getResources();
        int sec = (int) Math.floor(elapsedMillis / 1000);
        int min = (int) Math.floor(sec / 60);
        int hour = (int) Math.floor(min / 60);
        // From one day on, the medium-style date itself is shown instead of an elapsed count.
        if (hour >= 24) {
            return formatMediumDate(datetime);
        } else if (hour > 0) {
            return resources.getQuantityString(R.plurals.date_hour, hour, hour);
        } else if (min > 0) {
            return resources.getQuantityString(R.plurals.date_minute, min, min);
        } else if (sec > 15) {
            return resources.getString(R.string.date_second);
        } else {
            return resources.getString(R.string.date_now);
        }
    }

}
