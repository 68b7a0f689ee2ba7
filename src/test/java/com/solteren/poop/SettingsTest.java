/*
 * Robolectric tests that drive the Settings and About screens the way a user would, from the
 * drawer of a freshly started main activity, and check both the values stored in the default
 * SharedPreferences and the effect on main's greeting and calendar. setUp clears the cached
 * singletons before starting main, so each test sees only its own data. The helpers either fire a
 * drawer item and return the Intent it started, press a button on either kind of AlertDialog, or
 * read one calendar row as comma-joined cell text.
 */
package com.solteren.poop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The Settings and About screens opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Started fresh in setUp for every test, so no state carries over between tests.
     */
    private main main;

    @Before
    public void setUp() throws Exception {
        // Must run before startMain, or main would reuse the database and credential objects
        // cached by an earlier test.
        TestSupport.reset();
        main = TestSupport.startMain();
    }

    private Intent drawer(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Robolectric records the Intent instead of launching it; this returns null if the drawer
        // item started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void done(Dialog d, int which) {
        // The framework ListPreference shows an android.app.AlertDialog, while the shape and
        // colour pickers show the support AlertDialog, so both casts are needed.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
        else ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        // Button handlers may post work, so the looper is drained before the caller asserts on the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private String weekRow(int child) {
        ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.custom_calendar)).getChildAt(child);
        StringBuilder s = new StringBuilder();
        // Each cell is followed by a comma, for example "Sun,Mon,...,Sat,", so callers must use
        // split(",", -1) to keep blank cells in their columns.
        for (int i = 0; i < 7; i++) s.append(((TextView) row.getChildAt(i)).getText()).append(',');
        return s.toString();
    }

    /** Name is the live greeting, interval takes numbers only, weekday reorders the calendar live, unknown list value refused; summaries kept on reopen. */
    @Test
    public void settingsChangeGreetingIntervalAndWeekdayLive() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        PreferenceFragment f = TestSupport.openSettings(main);
        assertEquals("Ann", TestSupport.type(f, "username", "Ann").getSummary());
        assertEquals("Ann", TestSupport.text(main, R.id.textView_name));

        assertEquals("1 hour after the last poop", TestSupport.type(f, "notification_interval", "1").getSummary());
        // The non-numeric "x" is refused, so the summary and the stored value both stay at "1".
        assertEquals("1 hour after the last poop", TestSupport.type(f, "notification_interval", "x").getSummary());
        assertEquals("1", sp.getString("notification_interval", null));

        // The array is indexed by the Calendar constants, so names[Calendar.SUNDAY] is the short
        // name of Sunday.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        assertEquals(names[Calendar.SUNDAY], weekRow(1).split(",")[0]);
        // The column of day 1 in the first date row while the week still starts on Sunday.
        int sundayFirst = Arrays.asList(weekRow(2).split(",", -1)).indexOf("1");

        ListPreference wd = (ListPreference) TestSupport.click(f, "start_weekday");
        // The list is in weekday order from Sunday, so position 1 picks Monday.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Monday", wd.getSummary());
        assertEquals(names[Calendar.MONDAY], weekRow(1).split(",")[0]);
        // A Monday start moves every date one column left, with wrap-around: a 1st in column 0
        // moves to (0+6)%7 = 6, and one in column 3 moves to 2.
        assertEquals((sundayFirst + 6) % 7, Arrays.asList(weekRow(2).split(",", -1)).indexOf("1"));

        // The listener is called directly with a value that no entry has; a false return means the
        // value was not saved.
        assertFalse(wd.getOnPreferenceChangeListener().onPreferenceChange(wd, "9"));
        assertEquals("Monday", wd.getSummary());

        // Opening Settings again builds a new SettingsActivity, so these summaries can only come
        // from the stored values.
        PreferenceFragment again = TestSupport.openSettings(main);
        assertEquals("Ann", again.findPreference("username").getSummary());
        assertEquals("Monday", again.findPreference("start_weekday").getSummary());
    }

    /** Shape and colour pickers store the pick and show its name (also on reopen); Clear stores 0 and the default summary. */
    @Test
    public void defaultShapeAndColourPickedThenCleared() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        PreferenceFragment f = TestSupport.openSettings(main);
        Preference shape = TestSupport.click(f, "default_shape");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        // The stored shape is the list position plus one (position 2 gives 3), which keeps 0 free
        // to mean no default.
        assertEquals(3, sp.getInt("default_shape", -1));
        assertEquals("Cracked sausage", shape.getSummary());

        Preference color = TestSupport.click(f, "default_color");
        Dialog d = ShadowDialog.getLatestDialog();
        ((GridView) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        assertEquals(0xFFE7BE4B, sp.getInt("default_color", 0));
        assertEquals("Yellow", color.getSummary());

        f = TestSupport.openSettings(main);
        assertEquals("Cracked sausage", f.findPreference("default_shape").getSummary());
        assertEquals("Yellow", f.findPreference("default_color").getSummary());
        TestSupport.click(f, "default_shape");
        // In both pickers the positive button is the Clear action, which stores 0.
        done(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.click(f, "default_color");
        done(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, sp.getInt("default_shape", -1));
        assertEquals(0, sp.getInt("default_color", -1));
        assertEquals("No default shape", f.findPreference("default_shape").getSummary());
        assertEquals("No default colour", f.findPreference("default_color").getSummary());
    }

    /** Drawer > About shows the manifest's version. */
    @Test
    public void aboutShowsVersion() {
        // The Intent that the drawer started is passed on, so AboutActivity receives the same
        // Intent main sent.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, drawer(R.id.nav_about)).setup().get();
        // The version text comes from the manifest's versionName.
        assertEquals("Version 1.0", TestSupport.text(a, R.id.textView_version));
    }
}
