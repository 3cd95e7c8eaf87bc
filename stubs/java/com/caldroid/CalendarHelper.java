// Stand-in for Caldroid's CalendarHelper (com.caldroid); see CaldroidFragment.java for why.
// Written from the app's callers.
package com.caldroid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarHelper {
    public static Date getDateFromString(String dateString, String dateFormat) throws ParseException {
        return new SimpleDateFormat(dateFormat, Locale.US).parse(dateString);
    }
}
