/*
 * Derives display text from stored records: how long ago the last one was, a star bar for an
 * amount, and an average count per day over a window. It also provides helpers for time
 * differences, which chain upward from milliseconds, each step dividing with truncation toward
 * zero.
 */
package com.solteren.poop;

import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.Nullable;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PoopStatus {

    public static final long MAX_RECENT_DAYS = 30;
    public static final long MIN_RECENT_DAYS = 1;

    /**
     * Uses the current moment as the cutoff, so records dated in the future are ignored. Returns
     * null when no record qualifies.
     */
    public static PoopRecord getLastPoop(PoopDbHelper helper) {

        GregorianCalendar current = new GregorianCalendar();

        Cursor cs = helper.getLatestRecordBefore(current);

        PoopRecord ret = PoopRecord.createInstance(cs);
        cs.close();

        return ret;
    }

    public static PoopRecord getEarlistPoop(PoopDbHelper helper){

        Cursor cs = helper.getEarliestRecord();

        PoopRecord ret = PoopRecord.createInstance(cs);
        cs.close();

        return ret;
    }

    @Nullable
    public static String getStatusString(GregorianCalendar lastPoop,
                                         Resources resources) {

        String ret = null;

        GregorianCalendar now = new GregorianCalendar();
        long mins = getDiffInMins(lastPoop, now);

        // Because the divisions truncate toward zero, a moment less than a minute ahead gives 0
        // and reads as just now. Only a moment at least a minute ahead yields null.
        if (mins < 0) {
            ret = null;
        } else if (mins < 1) {
            ret = resources.getString(R.string.just_now);
        } else if (mins < 60) {
            ret = resources.getQuantityString(R.plurals.minutes_ago, (int) mins, (int) mins);
        } else {
            // At 90 minutes this gives 1 hour. From 72 hours on, whole calendar days are shown
            // instead.
            long hours = getDiffInHours(lastPoop, now);

            if (hours < 72) {
                ret = resources.getQuantityString(R.plurals.hours_ago, (int) hours, (int) hours);
            } else {
                long days = getDiffDays(lastPoop, now);
                ret = resources.getString(R.string.days_ago, days);
            }
        }

        return ret;
    }

    public static String getAmountString(PoopRecord poopRecord, Resources resources) {

        // Starts with a space, then adds filled stars for the amount and empty stars up to
        // max_amount. With an amount of 2 and a max_amount of 5 the result is " ★★☆☆☆". An amount
        // at or above the maximum gets no empty stars.
        String amount = " ";
        int i;
        for(i = 0; i < poopRecord.getAmount(); i++){
            amount += "\u2605"; // '★'
        }

        for(; i < resources.getInteger(R.integer.max_amount); i++){
            amount += "\u2606"; // '☆'
        }

        return amount;
    }

    public static String getAveragePoopsString(PoopDbHelper helper,
                                               Resources resources, long days) {

        GregorianCalendar endDay = new GregorianCalendar();
        GregorianCalendar startDay = (GregorianCalendar) endDay.clone();

        // The window covers the given number of calendar days ending today, so for 7 it starts six
        // days back. Only dates are compared, so every record dated today counts whatever its
        // time.
        startDay.add(Calendar.DATE, (int) days * -1 + 1);

        int count = helper.getRecordCount(
                PoopDbContract.PoopEntry.COLUMN_NAME_DATE + " >= ? AND " +
                        PoopDbContract.PoopEntry.COLUMN_NAME_DATE + " <= ?",
                new String[]{PoopDbHelper.toDateString(startDay.getTime()),
                        PoopDbHelper.toDateString(endDay.getTime())});

        // For 10 records over 7 days this is about 1.43, printed as 1.4. Locale.US keeps the
        // decimal point a dot.
        float n_poops = (float) count / days;

        return String.format(Locale.US, "%.1f %s", n_poops, resources.getString(R.string.times_per_day));
    }

    public static long getDiffInMsecs(GregorianCalendar before, GregorianCalendar after) {

        return (after.getTimeInMillis() - before.getTimeInMillis());
    }

    public static long getDiffInSecs(GregorianCalendar before, GregorianCalendar after) {

        return getDiffInMsecs(before, after) / 1000;
    }

    public static long getDiffInMins(GregorianCalendar before, GregorianCalendar after) {

        return getDiffInSecs(before, after) / 60;
    }

    public static long getDiffInHours(GregorianCalendar before, GregorianCalendar after) {

        return getDiffInMins(before, after) / 60;
    }

    public static long getDiffDays(GregorianCalendar before, GregorianCalendar after) {

        // Works on copies so the callers' calendars are not moved to midnight. Both copies use the
        // default time zone, so 23:50 to 00:10 on the next day counts as 1 day.
        GregorianCalendar local_before = new GregorianCalendar();
        GregorianCalendar local_after = new GregorianCalendar();

        local_before.setTimeInMillis(before.getTimeInMillis());
        local_after.setTimeInMillis(after.getTimeInMillis());

        local_before.set(Calendar.HOUR_OF_DAY, 0);
        local_before.set(Calendar.MINUTE, 0);
        local_before.set(Calendar.SECOND, 0);
        local_before.set(Calendar.MILLISECOND, 0);

        local_after.set(Calendar.HOUR_OF_DAY, 0);
        local_after.set(Calendar.MINUTE, 0);
        local_after.set(Calendar.SECOND, 0);
        local_after.set(Calendar.MILLISECOND, 0);

        // Rounded, because a day with a daylight saving change has 23 or 25 hours.
        return Math.round(getDiffInHours(local_before, local_after) / 24.0);
    }
}
