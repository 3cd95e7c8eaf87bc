/*
 * Every public conversion goes through three private helpers. format and parse build a new
 * US-locale SimpleDateFormat on each call, and convert chains them, so no formatter state is
 * shared between callers or threads. Parse failures come back as null from parse or an empty
 * string from convert and are never thrown. Methods that take a Date throw when given null.
 */
package com.renrenor.batamciti.utility;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions between the forms the app uses, and small UI helpers. Date forms:
 * display "dd MMM yyyy" (e.g. "15 Dec 2026"), the server's short date "yyyy-MM-dd", the post
 * date "yyyyMMdd" (availability URLs) and the post date 2 "yyyy-MM-dd" (sale-date URL segments
 * and order fields).
 */
public class Helper {
    private static final String DISPLAY = "dd MMM yyyy";
    private static final String SHORT = "yyyy-MM-dd";
    private static final String POST = "yyyyMMdd";
    private static final String POST2 = "yyyy-MM-dd";
    private static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

    private static String format(Date date, String pattern) {
        // Locale.US keeps month names such as "Dec" in English whatever the device language, so
        // parse accepts what format wrote.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Null when the value is null or does not match the pattern.
     */
    private static Date parse(String value, String pattern) {
        if (value == null) return null;
        try {
            // SimpleDateFormat is lenient by default and ignores trailing text, so "2026-12-15xyz"
            // still parses, and "2026-13-01" rolls over to 1 Jan 2027.
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * An empty string when the value is null or does not match the pattern.
     */
    private static String convert(String value, String from, String to) {
        Date date = parse(value, from);
        // Example: convert("2026-12-15", SHORT, DISPLAY) gives "15 Dec 2026", and a null value
        // gives "".
        return date == null ? "" : format(date, to);
    }

    public static String getFormattedDateFromDate(Date date) {
        return format(date, DISPLAY);
    }

    /**
     * The day at 00:00, so formatting a Date and parsing it back gives that day's midnight.
     */
    public static Date getDateFromFormattedDate(String formattedDate) {
        return parse(formattedDate, DISPLAY);
    }

    public static Date getDateFromShortDateString(String shortDate) {
        return parse(shortDate, SHORT);
    }

    public static String getFormattedDateFromShortDateString(String shortDate) {
        return convert(shortDate, SHORT, DISPLAY);
    }

    public static String getFormattedPostDateFromddMMMyyyy(String formattedDate) {
        return convert(formattedDate, DISPLAY, POST);
    }

    public static String getFormattedPostDate2FromddMMMyyyy(String formattedDate) {
        return convert(formattedDate, DISPLAY, POST2);
    }

    /**
     * Overload that takes a Date and formats it directly: a Date on 15 Dec 2026 gives
     * "2026-12-15".
     */
    public static String getFormattedPostDate2FromddMMMyyyy(Date date) {
        return format(date, POST2);
    }

    /**
     * A server time stamp ("yyyy-MM-dd HH:mm:ss") as text such as "5 minutes ago"; the value
     * itself when it is not a time stamp.
     */
    public static String getRelativeTimeString(String timestamp) {
        // The stamp is read in the device's default time zone, since the formatter is built
        // without one.
        Date date = parse(timestamp, TIMESTAMP);
        if (date == null) return timestamp;
        // With MINUTE_IN_MILLIS as the smallest unit, differences under a minute are not shown in
        // seconds.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Whole days from start to end (negative when end is earlier); a day shortened or lengthened
     * by a clock change still counts as one.
     */
    public static long getDaysBetween(Date start, Date end) {
        // Rounding absorbs days of 23 or 25 hours: 47 hours gives 1.96, which rounds to 2. Half a
        // day (0.5) rounds up to 1.
        return Math.round((end.getTime() - start.getTime()) / (double) DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Completed years from the given day (month 0-based) to today; negative for a future day.
     */
    public static int getAge(int year, int monthOfYear, int dayOfMonth) {
        Calendar today = Calendar.getInstance();
        // Starts from the year difference and takes one off while this year's birthday is still
        // ahead. Both sides count months from 0, as Calendar.MONTH does: born 20 June (month 5)
        // 2000, on 10 June 2026 the result is 26 - 1 = 25.
        int age = today.get(Calendar.YEAR) - year;
        int month = today.get(Calendar.MONTH);
        if (month < monthOfYear || (month == monthOfYear && today.get(Calendar.DAY_OF_MONTH) < dayOfMonth))
            age--;
        return age;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Only a focused view's window token can close the keyboard; with nothing focused the call
        // is skipped and an open keyboard stays up.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
