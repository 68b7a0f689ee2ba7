/*
 * Tests the record editor as it is reached from the main screen: the calendar's FAB, a selected
 * day's FAB, and a tapped list row. editor() clicks the given view, takes the intent main started
 * from its shadow, checks the intent targets EditPoopActivity, and builds that activity from it.
 * Fields are changed through the real pickers and widgets. save() presses Save and requires the
 * editor to finish. only() then reads the database and requires exactly one record with the
 * expected fields. cell() finds a calendar day cell by its Integer tag, so the tests can check and
 * click days.
 */
package com.solteren.poop;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The record editor, opened from the calendar, a day and a row. */
@RunWith(RobolectricTestRunner.class)
public class EditPoopTest {

    /**
     * Captured when the test instance is built; the day-FAB test moves it to another day of the
     * month so its date matches the record it expects.
     */
    private final Calendar now = Calendar.getInstance();
    private final int today = now.get(Calendar.DAY_OF_MONTH);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** The calendar's FAB adds a record now with the picked fields; calendar and status refresh. */
    @Test
    public void calendarFabAddsRecordWithPickedFields() {
        main m = TestSupport.startMain();
        EditPoopActivity e = editor(m, m.findViewById(R.id.fab));
        click(e, R.id.button_shape);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        click(e, R.id.button_color);
        // The colour picker is a GridView inside the dialog; cell 6 is stored as 0xFFFF0000.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).performItemClick(null, 6, 6);
        ((RatingBar) e.findViewById(R.id.ratingBar_amount)).setRating(5);
        ((EditText) e.findViewById(R.id.editText_memo)).setText("after tea");
        save(e);

        // The record takes today's date because it was added from the calendar's FAB with no day
        // selected.
        only(PoopDbHelper.toDateString(now.getTime()), 3, 0xFFFF0000, 5, "after tea");
        // A marked cell reads the day number, a newline and the record count; for example,
        // "14\n1".
        assertEquals(today + "\n1", cell(m, today).getText().toString());
        assertTrue(TestSupport.text(m, R.id.textView_status).startsWith(m.getString(R.string.last_poop)));
    }

    /** A day's FAB adds on that day with the default shape and colour; the day list refreshes. */
    @Test
    public void dayFabAddsRecordOnThatDayWithDefaults() {
        // Committed before main starts, so the editor opens with shape 5 and this colour as its
        // defaults.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
                .putInt(TestSupport.app().getString(R.string.preference_key_default_shape), 5)
                .putInt(TestSupport.app().getString(R.string.preference_key_default_color), 0xFF485222).commit();
        main m = TestSupport.startMain();
        // Chooses day 1, or day 2 when today is the 1st, so the selected day is never today and
        // the stored date proves the day was used.
        now.set(Calendar.DAY_OF_MONTH, today == 1 ? 2 : 1);
        cell(m, now.get(Calendar.DAY_OF_MONTH)).performClick();
        ShadowLooper.idleMainLooper();
        save(editor(m, m.findViewById(R.id.fab)));

        // Amount 3 and an empty memo are what the editor saves when nothing else is touched.
        only(PoopDbHelper.toDateString(now.getTime()), 5, 0xFF485222, 3, "");
        assertEquals(1, ((ListView) m.findViewById(R.id.listView1)).getAdapter().getCount());
    }

    /** A tapped row opens its record; time and memo changes update that row, and the list shows them. */
    @Test
    public void rowTapEditsThatRecord() {
        String date = PoopDbHelper.toDateString(now.getTime());
        // The id is kept to prove that saving updates this row rather than adding a new one.
        long id = TestSupport.addRecord(date, "08:00", 2, 0xFF000000, 4, "old");
        main m = TestSupport.startMain();
        cell(m, today).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) m.findViewById(R.id.listView1);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // Null because the row tap has already started the editor.
        EditPoopActivity e = editor(m, null);
        EditText memo = (EditText) e.findViewById(R.id.editText_memo);
        assertEquals("old", memo.getText().toString());
        memo.setText("new");
        click(e, R.id.button_time);
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 21:05 on the picker; the positive button commits it to the editor before saving.
        t.updateTime(21, 5);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save(e);

        PoopRecord r = only(date, 2, 0xFF000000, 4, "new");
        assertEquals(id, r.getDb_id());
        assertEquals("21:05", r.getTime());
        // A row built fresh from the adapter reflects the list's reloaded data, not a stale view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("new", ((TextView) row.findViewById(R.id.textView_memo)).getText().toString());
    }

    /** Shape and colour pickers that the system recreates, as on rotation, close instead of crashing on a tap. */
    @Test
    public void pickersCloseWhenRecreated() {
        // Both pickers are opened before recreating; afterwards neither fragment tag may be found,
        // meaning the dialogs were dropped rather than restored.
        ActivityController<EditPoopActivity> c = Robolectric.buildActivity(EditPoopActivity.class).setup();
        click(c.get(), R.id.button_shape);
        click(c.get(), R.id.button_color);
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("shapePicker"));
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("colorPicker"));
    }

    /**
     * Robolectric only records started intents, so the editor is built by hand from the one main
     * started. A null clicked means the caller has already triggered the start.
     */
    private static EditPoopActivity editor(main m, View clicked) {
        if (clicked != null) clicked.performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(EditPoopActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(EditPoopActivity.class, i).setup().get();
    }

    private static void click(EditPoopActivity e, int id) {
        e.findViewById(id).performClick();
        // Idles so the dialog or result of the click exists before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    private static void save(EditPoopActivity e) {
        click(e, R.id.button_save);
        // The editor finishes only when the save went through.
        assertTrue(e.isFinishing());
    }

    private static PoopRecord only(String date, int shape, int color, int amount, String memo) {
        // The query has no filters, so the count check also catches a duplicate insert. The cursor
        // is closed by try-with-resources.
        try (Cursor cs = TestSupport.db().getRecord(null, null, null)) {
            assertEquals(1, cs.getCount());
            cs.moveToFirst();
            PoopRecord r = PoopRecord.createInstance(cs);
            assertEquals(date, r.getDate());
            assertEquals(shape, r.getShape());
            assertEquals(color, r.getColor());
            assertEquals(amount, r.getAmount());
            assertEquals(memo, r.getMemo());
            return r;
        }
    }

    private static TextView cell(main m, int day) {
        ViewGroup cal = (ViewGroup) m.findViewById(R.id.custom_calendar);
        // Begins at child 2, skipping the calendar's first two rows; each later child is a week
        // row of day cells.
        for (int w = 2; w < cal.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) cal.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                if (Integer.valueOf(day).equals(week.getChildAt(d).getTag())) return (TextView) week.getChildAt(d);
            }
        }
        // Fails the test if no cell carries that day's tag.
        throw new AssertionError("no cell " + day);
    }

    /**
     * Depth-first search that returns the first view of class c, including v itself, or null when
     * none is found.
     */
    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }
}
