/*
 * Tests the main screen through its views: the calendar grid, the day list, the context-menu
 * delete, and the status line. Records go straight into the database through add(), and the
 * assertions read the views that main builds. Helpers index the calendar as 42 day cells, six rows
 * of seven, below a header row and a weekday row. Taps go through performClick followed by an idle
 * of the main looper. Several checks show that the calendar and status change live, without
 * restarting main, when records or preferences change. The last test calls
 * PoopStatus.getStatusString directly to pin down its time-wording thresholds.
 */
package com.solteren.poop;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main screen, its calendar, a day's list and deleting from it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Fixed once per test, so all dates in a test come from one instant.
     */
    private final Calendar now = Calendar.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Shape 1, black and amount 2 are fixed, since these tests look only at dates, times and
     * memos.
     */
    private static void add(Calendar c, String time, String memo) {
        TestSupport.addRecord(PoopDbHelper.toDateString(c.getTime()), time, 1, 0xFF000000, 2, memo);
    }

    /**
     * Moves monthDelta months from the 1st of the current month, then sets the day; for example,
     * day(-1, 15) is the 15th of last month.
     */
    private Calendar day(int monthDelta, int day) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthDelta);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c;
    }

    private static List<TextView> cells(main a) {
        ViewGroup cal = a.findViewById(R.id.custom_calendar);
        List<TextView> cells = new ArrayList<>();
        // Index 14 is row 2, column 0, and 55 is row 7, column 6. That gives the six week rows,
        // skipping the header (row 0) and the weekday names (row 1).
        for (int i = 14; i < 56; i++) {
            cells.add((TextView) ((ViewGroup) cal.getChildAt(i / 7)).getChildAt(i % 7));
        }
        return cells;
    }

    private static Set<String> marked(main a) {
        Set<String> set = new HashSet<>();
        for (TextView t : cells(a)) {
            // Only days with records show a newline and a count, such as "10\n2".
            if (t.getText().toString().contains("\n")) set.add(t.getText().toString());
        }
        return set;
    }

    /**
     * Position of the cell tagged with that day among the 42, or -1 when no cell has the tag.
     */
    private static int indexOfDay(main a, int day) {
        List<TextView> cells = cells(a);
        for (int i = 0; i < cells.size(); i++) {
            if (Integer.valueOf(day).equals(cells.get(i).getTag())) return i;
        }
        return -1;
    }

    /**
     * The idle lets the day fragment replace the calendar before the list is looked up.
     */
    private static ListView openDay(main a, int day) {
        cells(a).get(indexOfDay(a, day)).performClick();
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.listView1);
    }

    private static String time(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textView_time)).getText().toString();
    }

    /**
     * The first item of the row's context menu deletes the record; the idle lets the list and
     * status refresh.
     */
    private static void delete(ListView list, int row) {
        list.showContextMenuForChild(list.getChildAt(row));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private static String status(main a) {
        return TestSupport.text(a, R.id.textView_status);
    }

    /** A fresh start opens the Calendar page, greets the guest and says there is no record. */
    @Test
    public void freshStartShowsCalendarGuestAndNoRecord() {
        main a = TestSupport.startMain();
        // The action bar title shows which page is open.
        assertEquals("Calendar", a.getSupportActionBar().getTitle());
        assertNotNull(a.findViewById(R.id.custom_calendar));
        assertEquals(a.getString(R.string.guest), TestSupport.text(a, R.id.textView_name));
        assertEquals(a.getString(R.string.status_no_record), status(a));
    }

    /** Only days with records are marked, months move back and forth, weeks follow start_weekday live. */
    @Test
    public void calendarMarksRecordDaysMovesMonthsAndFollowsFirstWeekday() {
        // Two records on the 10th and one on the 20th of this month, and one on the 15th of last
        // month, so each month marks a different set of cells.
        add(day(0, 10), "08:00", "");
        add(day(0, 10), "09:00", "");
        add(day(0, 20), "10:00", "");
        add(day(-1, 15), "12:00", "");
        main a = TestSupport.startMain();
        // Header children are the previous button (0), the month title (1) and the next button
        // (2), as the clicks below use them.
        ViewGroup header = (ViewGroup) ((ViewGroup) a.findViewById(R.id.custom_calendar)).getChildAt(0);
        TextView title = (TextView) header.getChildAt(1);
        String month = title.getText().toString();
        Set<String> thisMonth = new HashSet<>(Arrays.asList("10\n2", "20\n1"));
        // The title is the month and year in the default locale's best pattern for "MMMMy".
        assertEquals(DateUtil.getBestDateTimePattern(Locale.getDefault(), "MMMMy").format(now.getTime()), month);
        assertEquals(thisMonth, marked(a));

        header.getChildAt(0).performClick();
        assertEquals(DateUtil.getBestDateTimePattern(Locale.getDefault(), "MMMMy").format(day(-1, 1).getTime()),
                title.getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("15\n1")), marked(a));
        header.getChildAt(2).performClick();
        assertEquals(month, title.getText().toString());
        assertEquals(thisMonth, marked(a));

        // With weeks starting on Sunday, the 1st sits at DAY_OF_WEEK minus 1; for example, a
        // Wednesday (4) gives index 3.
        int firstWeekday = day(0, 1).get(Calendar.DAY_OF_WEEK);
        assertEquals(firstWeekday - Calendar.SUNDAY, indexOfDay(a, 1));
        // "2" is Calendar.MONDAY. The grid must shift without reopening main.
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString(a.getString(R.string.preference_key_start_weekday), "2").commit();
        // With Monday first, a Wednesday 1st moves to (4 + 5) % 7 = 2, and a Sunday 1st to (1 + 5)
        // % 7 = 6.
        assertEquals((firstWeekday + 5) % 7, indexOfDay(a, 1));
        ViewGroup weekdays = (ViewGroup) ((ViewGroup) a.findViewById(R.id.custom_calendar)).getChildAt(1);
        assertEquals(DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.MONDAY],
                ((TextView) weekdays.getChildAt(0)).getText().toString());
    }

    /** A day tap lists that day's records by time under the day's date; Back returns to Calendar. */
    @Test
    public void dayTapListsRecordsByTimeAndBackReturns() {
        // Inserted out of time order, so the ascending order in the list comes from the screen,
        // not from insertion.
        add(day(0, 10), "21:00", "late");
        add(day(0, 10), "08:30", "early");
        add(day(0, 11), "12:00", "");
        main a = TestSupport.startMain();
        ListView list = openDay(a, 10);
        assertEquals(2, list.getCount());
        assertEquals("08:30", time(list, 0));
        assertEquals("21:00", time(list, 1));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(day(0, 10).getTime()),
                a.getSupportActionBar().getTitle());
        // Robolectric's shadow of Activity.onBackPressed only finishes; Android's pops this stack.
        assertTrue(a.getFragmentManager().popBackStackImmediate());
        // Popping the back stack must restore both the title and the calendar.
        assertEquals("Calendar", a.getSupportActionBar().getTitle());
        assertNotNull(a.findViewById(R.id.custom_calendar));
    }

    /** Context menu > delete removes the row, and the status line follows. */
    @Test
    public void contextMenuDeleteRemovesRowAndUpdatesStatus() {
        // Two records today, one minute apart, so each delete can be told apart by the remaining
        // time.
        add(now, "00:00", "");
        add(now, "00:01", "");
        main a = TestSupport.startMain();
        ListView list = openDay(a, now.get(Calendar.DAY_OF_MONTH));
        // Row 1 is 00:01; after it goes, 00:00 remains and the status still reports a last record.
        delete(list, 1);
        assertEquals(1, list.getCount());
        assertEquals("00:00", time(list, 0));
        assertTrue(status(a).startsWith("Last poop: "));
        delete(list, 0);
        assertEquals(0, list.getCount());
        assertEquals(a.getString(R.string.status_no_record), status(a));
    }

    /** The status line gives the days since the last record and the average of at most 30 days, live. */
    @Test
    public void statusShowsDaysAgoAndAverageOfAtMostThirtyDays() {
        // Two records 9 days ago give a 10-day window counting today: 2 / 10 = 0.2 times a day.
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DATE, -9);
        add(c, "12:00", "");
        add(c, "13:00", "");
        main a = TestSupport.startMain();
        assertEquals("Last poop: 9 days ago\nAverage of the last 10 days: 0.2 times/day", status(a));
        // Three more records, 45 days back, stretch the history past 30 days. The window caps at
        // 30, which holds only the first two records: 2 / 30 ≈ 0.067, shown as 0.1.
        c.add(Calendar.DATE, -36);
        for (int i = 0; i < 3; i++) add(c, "12:00", "");
        assertEquals("Last poop: 9 days ago\nAverage of the last 30 days: 0.1 times/day", status(a));
    }

    /**
     * Calendar that many seconds before now; a negative count puts it in the future.
     */
    private static String ago(Resources r, int seconds) {
        GregorianCalendar c = new GregorianCalendar();
        c.add(Calendar.SECOND, -seconds);
        return PoopStatus.getStatusString(c, r);
    }

    /** Status time rules: none for the future, "just now", minutes, whole hours below 72, then days. */
    @Test
    public void statusStringTimeRules() {
        Resources r = TestSupport.app().getResources();
        // Two minutes in the future yields null rather than a string.
        assertNull(ago(r, -120));
        assertEquals("just now", ago(r, 30));
        assertEquals("59 minutes ago", ago(r, 59 * 60));
        assertEquals("1 hour ago", ago(r, 3600));
        // 150 minutes shows as whole hours, 2, not 2.5.
        assertEquals("2 hours ago", ago(r, 150 * 60));
        assertEquals("71 hours ago", ago(r, 71 * 3600));
        // 72 hours is the first count worded in days.
        assertEquals("3 days ago", ago(r, 72 * 3600));
    }
}
