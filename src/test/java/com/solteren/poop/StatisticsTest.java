/*
 * Robolectric test of the statistics page. It seeds records through TestSupport, opens the page
 * from main's drawer, and steps with prev and next between All and single months. The AsyncTask
 * executor runs the counting work inline, and settle then drains the main looper long enough for
 * both the result and the bar animations. check compares the title and each of the six bars'
 * counts and heights against the expected values.
 */
package com.solteren.poop;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The statistics page. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Parallel to BARS: index i of each array belongs to the same bar, in display order.
     */
    private static final int[] VALUES = {R.id.tv_value1, R.id.tv_value2, R.id.tv_value3,
            R.id.tv_value4, R.id.tv_value5, R.id.tv_value6};
    private static final int[] BARS = {R.id.imageView_chart1, R.id.imageView_chart2, R.id.imageView_chart3,
            R.id.imageView_chart4, R.id.imageView_chart5, R.id.imageView_chart6};

    private main a;

    @Before
    public void setUp() throws Exception {
        // Clears the cached database helper so the records added below go into this test's fresh
        // database.
        TestSupport.reset();
        // The counting task runs at once; its result still comes back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the task's result and the bar animations, which enable prev and next again. */
    private static void settle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private void click(int id) {
        View v = a.findViewById(id);
        // Prev and next stay disabled until the animations end, so a click made without settling
        // first fails here.
        assertTrue(v.isEnabled());
        v.performClick();
        settle();
    }

    private void check(String range, int... counts) {
        assertEquals("Statistics (" + range + ")", a.getSupportActionBar().getTitle());
        for (int i = 0; i < 6; i++) {
            TextView value = a.findViewById(VALUES[i]);
            assertEquals(String.valueOf(counts[i]), value.getText().toString());
            assertEquals(View.VISIBLE, value.getVisibility());
            int height = ((ViewGroup) a.findViewById(BARS[i])).getChildAt(0).getLayoutParams().height;
            // A bar with a count of zero must be exactly 1 pixel high, and any other count gives a
            // different height.
            assertEquals(counts[i] == 0, height == 1);
        }
    }

    private static String month(Calendar c) {
        // Builds the month title the same way the page does, so the expected string follows the
        // default locale.
        return DateUtil.getBestDateTimePattern(Locale.getDefault(), "MMMMy").format(c.getTime());
    }

    /** Six 4-hour bars for all records, then this month and last month with prev, back to All with next. */
    @Test
    public void barsForAllThenMonthByMonth() {
        Calendar c = Calendar.getInstance();
        // Using the 1st keeps all three records inside the current month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        String day = PoopDbHelper.toDateString(c.getTime());
        for (String time : new String[]{"03:10", "07:00", "23:30"}) {
            TestSupport.addRecord(day, time, 1, 0xFF000000, 3, "");
        }
        Calendar yearAgo = (Calendar) c.clone();
        yearAgo.add(Calendar.YEAR, -1);
        // Dated a year back, this record counts in All (the third bar) but not in the current or
        // last month.
        TestSupport.addRecord(PoopDbHelper.toDateString(yearAgo.getTime()), "12:00", 1, 0xFF000000, 3, "");

        a = TestSupport.startMain();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_statistics, 0);
        settle();
        check("All", 1, 1, 1, 0, 0, 1);
        // From All, prev goes to the current month, and pressing it again goes to the month
        // before.
        click(R.id.prev);
        check(month(c), 1, 1, 0, 0, 0, 1);
        click(R.id.prev);
        Calendar last = (Calendar) c.clone();
        last.add(Calendar.MONTH, -1);
        // Last month has no records, so every bar shows 0 and is 1 pixel high.
        check(month(last), 0, 0, 0, 0, 0, 0);
        click(R.id.next);
        check(month(c), 1, 1, 0, 0, 0, 1);
        // Next from the current month returns to All rather than moving to a later month.
        click(R.id.next);
        check("All", 1, 1, 1, 0, 0, 1);
    }
}
