package com.solteren.poop;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A day picked on the calendar page, as handed to the host activity. It keeps its own copy of the
 * calendar, so later changes to the caller's calendar do not affect it.
 */
public class CalendarFormat {

    private final Calendar mCalendar;

    public CalendarFormat(Calendar calendar) {
        mCalendar = (Calendar) calendar.clone();
    }

    /**
     * Formats with Locale.US so the digits stay ASCII, and "yyyy/MM/dd" output parses back with the
     * same pattern in DailyRecordFragment whatever the user's locale.
     */
    public String formatPattern(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(mCalendar.getTimeZone());
        return format.format(mCalendar.getTime());
    }

    /**
     * A date of the given DateFormat style (SHORT, MEDIUM, LONG or FULL) in the default locale,
     * meant for display, for example as the day page's title.
     */
    public String formatDate(int style) {
        DateFormat format = DateFormat.getDateInstance(style);
        format.setTimeZone(mCalendar.getTimeZone());
        return format.format(mCalendar.getTime());
    }
}
