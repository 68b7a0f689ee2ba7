package com.solteren.poop.CalendarView;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteren.poop.DateUtil;
import com.solteren.poop.PoopDbContract;
import com.solteren.poop.PoopDbHelper;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Month calendar of the calendar page, built entirely in code. Days that have records show the
 * number of records on a second line over a highlight colour, and a tap on a day is passed to the
 * {@link OnDaySelectedListener}.
 * <p>
 * The children are fixed, and tests find the cells by walking them:
 * <ul>
 * <li>child 0: header row, a horizontal LinearLayout holding the previous-month control "&lt;",
 * the month title TextView and the next-month control "&gt;", in that order;</li>
 * <li>child 1: weekday row, a horizontal LinearLayout of 7 TextViews with short weekday names,
 * starting at {@link #getFirstDayOfWeek()};</li>
 * <li>children 2..7: six week rows, each a horizontal LinearLayout of 7 day TextViews. Cells
 * outside the displayed month are blank and not clickable.</li>
 * </ul>
 */
public class EventCalendarView extends LinearLayout {

    private static final int DAYS_PER_WEEK = 7;
    private static final int WEEKS = 6;
    private static final int CELL_MIN_HEIGHT_DP = 40;

    /** Background of days that have at least one record. */
    private static final int COLOR_MARKED = Color.rgb(255, 204, 128);

    private final TextView mTitle;
    private final TextView[] mWeekdayCells = new TextView[DAYS_PER_WEEK];
    private final TextView[] mDayCells = new TextView[DAYS_PER_WEEK * WEEKS];
    private final View.OnClickListener mDayClick;

    /** Midnight on the first day of the displayed month. */
    private final Calendar mMonth;
    /** A java.util.Calendar constant, SUNDAY (1) to SATURDAY (7). */
    private int mFirstDayOfWeek = Calendar.SUNDAY;
    private OnDaySelectedListener mListener;
    /** Number of records per stored date string (yyyyMMdd) of the displayed month. */
    private final HashMap<String, Integer> mCounts = new HashMap<>();

    public EventCalendarView(Context context) {
        this(context, null);
    }

    public EventCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mMonth = Calendar.getInstance();
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        mMonth.set(Calendar.HOUR_OF_DAY, 0);
        mMonth.set(Calendar.MINUTE, 0);
        mMonth.set(Calendar.SECOND, 0);
        mMonth.set(Calendar.MILLISECOND, 0);

        // Blank cells carry no tag and no listener, so only days of the month reach the listener.
        mDayClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if ((mListener != null) && (tag instanceof Integer)) {
                    Calendar day = (Calendar) mMonth.clone();
                    day.set(Calendar.DAY_OF_MONTH, (Integer) tag);
                    mListener.onDaySelected(EventCalendarView.this, day);
                }
            }
        };

        // Child 0: previous month, title, next month
        LinearLayout header = createRow(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(18);
        header.addView(createMonthControl(context, "<", -1));
        header.addView(mTitle, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(createMonthControl(context, ">", 1));
        addView(header);

        // Child 1: weekday names
        LinearLayout weekdays = createRow(context);
        for (int i = 0; i < DAYS_PER_WEEK; i++) {
            mWeekdayCells[i] = createCell(context);
            weekdays.addView(mWeekdayCells[i], createCellParams());
        }
        addView(weekdays);

        // Children 2..7: the weeks. Weighted rows share any spare height of the view.
        int minHeight = Math.round(CELL_MIN_HEIGHT_DP * getResources().getDisplayMetrics().density);
        for (int w = 0; w < WEEKS; w++) {
            LinearLayout week = createRow(context);
            for (int d = 0; d < DAYS_PER_WEEK; d++) {
                TextView cell = createCell(context);
                // Two lines always, so marked and unmarked days are the same height.
                cell.setMinLines(2);
                cell.setMinHeight(minHeight);
                mDayCells[w * DAYS_PER_WEEK + d] = cell;
                week.addView(cell, createCellParams());
            }
            addView(week, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        updateLiveScreenEvent();
    }

    /**
     * Lays the weeks out again starting at the given day, Calendar.SUNDAY (1) to SATURDAY (7).
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;
        redraw();
    }

    public int getFirstDayOfWeek() {
        return mFirstDayOfWeek;
    }

    public void setOnDaySelectedListener(OnDaySelectedListener listener) {
        mListener = listener;
    }

    /**
     * Reads the record counts of the displayed month again and redraws.
     */
    public void updateLiveScreenEvent() {
        readCounts();
        redraw();
    }

    /**
     * One query for the whole month: stored dates are yyyyMMdd, so the month is a yyyyMM prefix.
     */
    private void readCounts() {
        mCounts.clear();
        Cursor cs = PoopDbHelper.getInstance(getContext()).getRecord(
                PoopDbContract.PoopEntry.COLUMN_NAME_DATE + " LIKE ?",
                new String[]{getMonthPrefix() + "%"}, null);
        try {
            int column = cs.getColumnIndexOrThrow(PoopDbContract.PoopEntry.COLUMN_NAME_DATE);
            while (cs.moveToNext()) {
                String date = cs.getString(column);
                Integer count = mCounts.get(date);
                mCounts.put(date, (count == null) ? 1 : count + 1);
            }
        } finally {
            cs.close();
        }
    }

    /**
     * Fills the title, weekday names and day cells from mMonth, mFirstDayOfWeek and mCounts.
     */
    private void redraw() {
        mTitle.setText(DateUtil.getBestDateTimePattern(Locale.getDefault(), "MMMMy")
                .format(mMonth.getTime()));

        // Indexed by Calendar.SUNDAY..SATURDAY; index 0 is unused.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < DAYS_PER_WEEK; i++) {
            mWeekdayCells[i].setText(names[(mFirstDayOfWeek - 1 + i) % DAYS_PER_WEEK + 1]);
        }

        // Blank cells before day 1 in the first week. Example: day 1 on a Wednesday (4) with
        // weeks starting on Monday (2) leaves 2 blank cells.
        int offset = (mMonth.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + DAYS_PER_WEEK)
                % DAYS_PER_WEEK;
        int daysInMonth = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        String prefix = getMonthPrefix();

        for (int i = 0; i < mDayCells.length; i++) {
            TextView cell = mDayCells[i];
            int day = i - offset + 1;
            if ((day < 1) || (day > daysInMonth)) {
                cell.setText("");
                cell.setTag(null);
                cell.setOnClickListener(null);
                cell.setClickable(false);
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            Integer count = mCounts.get(prefix + ((day < 10) ? "0" : "") + day);
            cell.setText((count == null) ? String.valueOf(day) : day + "\n" + count);
            cell.setBackgroundColor((count == null) ? Color.TRANSPARENT : COLOR_MARKED);
            cell.setTag(day);
            cell.setOnClickListener(mDayClick);
        }
    }

    /** yyyyMM of the displayed month, in the stored date format. */
    private String getMonthPrefix() {
        return PoopDbHelper.toDateString(mMonth.getTime()).substring(0, 6);
    }

    /** A clickable "<" or ">" that moves the displayed month by delta. */
    private TextView createMonthControl(Context context, String text, final int delta) {
        TextView control = createCell(context);
        control.setText(text);
        control.setTextSize(18);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        control.setPadding(padding, padding / 2, padding, padding / 2);
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMonth.add(Calendar.MONTH, delta);
                updateLiveScreenEvent();
            }
        });
        return control;
    }

    private static LinearLayout createRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private static TextView createCell(Context context) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        return cell;
    }

    /** Equal widths for the 7 cells of a row. */
    private static LinearLayout.LayoutParams createCellParams() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }

    public interface OnDaySelectedListener {
        /**
         * @param day a copy of the displayed month set to the tapped day, at midnight
         */
        void onDaySelected(EventCalendarView view, Calendar day);
    }
}
