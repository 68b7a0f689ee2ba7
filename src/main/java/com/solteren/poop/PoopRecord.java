/*
 * Holds one record in stored form, with the date and time as the text the columns use. Instances
 * are built either from a cursor row or from a Date, which is split into those two strings.
 * getCalendar joins the two strings back into a single moment.
 */
package com.solteren.poop;

import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PoopRecord {

    private long db_id;
    private String date;
    private String time;
    private int shape;
    private int color;
    private int amount;
    private String memo;

    // 指定したcursorから PoopRecord を作る
    public static PoopRecord createInstance(Cursor cs) {

        // Reads the cursor's current row, so the caller must already have positioned the cursor.
        // An empty cursor yields null instead of an exception.
        if (cs.getCount() < 1) {
            return null;
        }

        return createInstance(cs.getInt(cs.getColumnIndex(PoopDbContract.PoopEntry._ID)),
                cs.getString(cs.getColumnIndex(PoopDbContract.PoopEntry.COLUMN_NAME_DATE)),
                cs.getString(cs.getColumnIndex(PoopDbContract.PoopEntry.COLUMN_NAME_TIME)),
                cs.getInt(cs.getColumnIndex(PoopDbContract.PoopEntry.COLUMN_NAME_SHAPE)),
                cs.getInt(cs.getColumnIndex(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR)),
                cs.getInt(cs.getColumnIndex(PoopDbContract.PoopEntry.COLUMN_NAME_AMOUNT)),
                cs.getString(cs.getColumnIndex(PoopDbContract.PoopEntry.COLUMN_NAME_MEMO)));
    }

    /**
     * Sets shape, color and amount to 0, memo to an empty string and db_id to 0; putRecord does
     * not write db_id.
     */
    public static PoopRecord createInstance(Date date) {
        return createInstance(date, 0, 0, 0, "");
    }

    public static PoopRecord createInstance(Date date, int shape, int color, int amount, String memo) {
        return createInstance(0, PoopDbHelper.toDateString(date), PoopDbHelper.toTimeString(date),
                shape, color, amount, memo);
    }

    public static PoopRecord createInstance(long db_id, Date date, int shape, int color, int amount, String memo) {
        return createInstance(db_id, PoopDbHelper.toDateString(date), PoopDbHelper.toTimeString(date),
                shape, color, amount, memo);
    }

    public static PoopRecord createInstance(long db_id, String date, String time,
                                            int shape, int color, int amount, String memo) {
        PoopRecord record = new PoopRecord();

        record.date = date;
        record.db_id = db_id;
        record.time = time;
        record.shape = shape;
        record.color = color;
        record.amount = amount;
        record.memo = memo;

        return record;
    }

    /**
     * The shape value is used directly as an index into the shape string array, so it must lie
     * inside that array.
     */
    public static String getPoopShapeName(Context context, int shape) {

        String[] arr = context.getResources().getStringArray(R.array.shape);

        return arr[shape];
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public int getShape() {
        return shape;
    }

    public int getColor() {
        return color;
    }

    public long getDb_id() {
        return db_id;
    }

    public int getAmount() {
        return amount;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Both strings are parsed in the default time zone. The date supplies year, month and day, and
     * the time supplies hour and minute, so 07:45 gives hour 7 and minute 45.
     */
    public GregorianCalendar getCalendar() {

        GregorianCalendar c = new GregorianCalendar();
        GregorianCalendar time = new GregorianCalendar();
        GregorianCalendar date = new GregorianCalendar();

        date.setTime(PoopDbHelper.parseDate(this.date));
        time.setTime(PoopDbHelper.parseTime(this.time));

        c.set(date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DATE),
                time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), 0);

        // The six-argument set leaves the milliseconds from the current time in place, so they are
        // cleared here to give an exact whole minute.
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }
}
