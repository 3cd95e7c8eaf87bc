/*
 * Checks Helper's conversions between Date objects and the "15 Dec 2026", "2026-12-15" and
 * "20261215" text forms, its whole-day differences, age in completed years and relative time read
 * from server stamps. All of this runs in the default time zone, except where one test swaps the
 * zone.
 */
package com.renrenor.batamciti.utility;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Helper's date forms and their round trips, days between, age and relative time. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    /**
     * Months are zero-based as in GregorianCalendar and the minute is fixed at 30, so day(2026,
     * 11, 15, 10) is 15 Dec 2026 10:30 local time, never midnight.
     */
    private static Date day(int y, int m0, int d, int h) {
        return new GregorianCalendar(y, m0, d, h, 30).getTime();
    }

    @Test
    public void dateFormsConvertAndRoundTripToMidnight() {
        assertEquals("15 Dec 2026", Helper.getFormattedDateFromDate(day(2026, 11, 15, 10)));
        assertEquals(new GregorianCalendar(2026, 11, 15).getTime(), Helper.getDateFromFormattedDate("15 Dec 2026"));
        assertEquals("03 Jan 2027", Helper.getFormattedDateFromDate(Helper.getDateFromFormattedDate("03 Jan 2027")));
        assertEquals(new GregorianCalendar(2026, 11, 15).getTime(), Helper.getDateFromShortDateString("2026-12-15"));
        assertEquals("15 Dec 2026", Helper.getFormattedDateFromShortDateString("2026-12-15"));
        // Text not in yyyy-MM-dd form gives an empty string rather than an exception.
        assertEquals("", Helper.getFormattedDateFromShortDateString("15/12/2026"));
        assertEquals("20261215", Helper.getFormattedPostDateFromddMMMyyyy("15 Dec 2026"));
        assertEquals("2026-12-15", Helper.getFormattedPostDate2FromddMMMyyyy("15 Dec 2026"));
        assertEquals("2026-12-15", Helper.getFormattedPostDate2FromddMMMyyyy(day(2026, 11, 15, 23)));
    }

    @Test
    public void daysBetweenCountWholeDaysAlsoOverAClockChange() {
        assertEquals(3, Helper.getDaysBetween(day(2026, 11, 15, 0), day(2026, 11, 18, 0)));
        assertEquals(-3, Helper.getDaysBetween(day(2026, 11, 18, 0), day(2026, 11, 15, 0)));
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
            // Month 2 is March. Amsterdam moves its clocks forward on 29 March 2026, so these two
            // midnights are 47 hours apart and must still count as 2 days, where truncating 47/24
            // would give 1. The finally restores the zone for other tests.
            assertEquals(2, Helper.getDaysBetween(new GregorianCalendar(2026, 2, 28).getTime(), new GregorianCalendar(2026, 2, 30).getTime()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void ageCountsCompletedYearsAndRelativeTimeReadsServerStamps() {
        Calendar c = Calendar.getInstance();
        assertEquals(30, Helper.getAge(c.get(Calendar.YEAR) - 30, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
        c.add(Calendar.DAY_OF_MONTH, 1);
        // With the birthday moved to tomorrow, the 30th year is not yet complete.
        assertEquals(29, Helper.getAge(c.get(Calendar.YEAR) - 30, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));

        // The format drops milliseconds, which can make the stamp up to a second later; the extra
        // 1000 ms keeps it at least five whole minutes old.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 5 * 60000 - 1000));
        assertEquals("5 minutes ago", Helper.getRelativeTimeString(stamp));
        assertEquals("yesterday", Helper.getRelativeTimeString("yesterday"));
    }
}
