/*
 * Pins the text DateUtils produces for durations and elapsed times, and its calendar-day
 * comparison. formatDuration and formatTimeAgo take the application context for their strings, and
 * the expected values are exact English texts. isSameDay and isToday are checked with local-time
 * dates built by at, so the results follow calendar days rather than 24-hour distances.
 */
package im.crisp.client.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Durations (header metrics), elapsed times (last available) and the day test behind date rows. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatsDurationsByTheirLargestUnit() {
        // Fifteen seconds still reads as a moment and sixteen seconds does not, so the boundary
        // lies between them.
        assertEquals("a moment", DateUtils.formatDuration(context, 15_000));
        assertEquals("a few seconds", DateUtils.formatDuration(context, 16_000));
        // 119,999 ms is just under two minutes and still reads as 1 minute, so minutes are
        // truncated rather than rounded.
        assertEquals("1 minute", DateUtils.formatDuration(context, 119_999));
        assertEquals("59 minutes", DateUtils.formatDuration(context, 3_599_999));
        assertEquals("2 hours", DateUtils.formatDuration(context, 2 * 3_600_000));
        assertEquals("more than a day", DateUtils.formatDuration(context, 24 * 3_600_000L));
    }

    @Test
    public void formatsTimeAgoAndFallsBackToTheDate() {
        final long now = System.currentTimeMillis();
        // A time one minute in the future still reads as just now instead of a negative span.
        assertEquals("just now", DateUtils.formatTimeAgo(context, new Date(now + 60_000)));
        assertEquals("a few seconds ago", DateUtils.formatTimeAgo(context, new Date(now - 30_000)));
        // Five minutes and five seconds ago reads as 5 minutes, again truncated.
        assertEquals("5 minutes ago", DateUtils.formatTimeAgo(context, new Date(now - 5 * 60_000 - 5_000)));
        assertEquals("1 hour ago", DateUtils.formatTimeAgo(context, new Date(now - 3_700_000)));
        final Date old = new Date(now - 25 * 3_600_000L);
        // Beyond a day, the text is the date itself in the default medium format.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(old), DateUtils.formatTimeAgo(context, old));
    }

    @Test
    public void tellsDaysApartWhateverTheTimeOfDay() {
        final Date morning = at(2024, Calendar.MARCH, 4, 9, 0);
        assertTrue(DateUtils.isSameDay(morning, at(2024, Calendar.MARCH, 4, 15, 30)));
        // Midnight and 23:59 on the same date count as one day.
        assertTrue(DateUtils.isSameDay(at(2024, Calendar.MARCH, 4, 0, 0), at(2024, Calendar.MARCH, 4, 23, 59)));
        assertFalse(DateUtils.isSameDay(morning, at(2024, Calendar.MARCH, 5, 9, 0)));
        // Two minutes apart across midnight are different days, so the test goes by calendar date
        // and not by elapsed time.
        assertFalse(DateUtils.isSameDay(at(2024, Calendar.MARCH, 4, 23, 59), at(2024, Calendar.MARCH, 5, 0, 1)));
        assertTrue(DateUtils.isToday(new Date()));
        assertFalse(DateUtils.isToday(new Date(System.currentTimeMillis() - 48 * 3_600_000L)));
    }

    /**
     * Builds a Date in the default time zone; month is the zero-based Calendar constant.
     */
    static Date at(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }
}
