/*
 * Tests the reminder alarm end to end: switching it on in Settings, the notification the alarm
 * posts, snoozing, switching it off, and re-targeting after a delete. The alarm is set off the
 * main thread, so await() polls the shadow AlarmManager until a new trigger time appears.
 * assertAlarmIn() checks that a trigger equals a given offset added to a moment between a recorded
 * start time and now. Firing the alarm's PendingIntent shows notification 1, whose action intent
 * is run through SnoozeIntentService to reschedule.
 */
package com.solteren.poop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.solteren.poop.Fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminder alarm, its notification and snooze. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600000L;
    private Context ctx;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ctx = TestSupport.app();
        // The shadow exposes the alarms that the app schedules, so trigger times can be compared.
        alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    /** Stores a record hoursAgo hours before now; returns its calendar. */
    private static Calendar record(int hoursAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -hoursAgo);
        // Stored times keep only minutes, so zeroing seconds and milliseconds makes the returned
        // time equal the stored one for exact comparisons.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        TestSupport.addRecord(PoopDbHelper.toDateString(c.getTime()), PoopDbHelper.toTimeString(c.getTime()), 1, 0, 3, "");
        return c;
    }

    /** Waits (at most 5 s) for the alarm thread to set an alarm other than the one at old. */
    private ScheduledAlarm await(long old) throws InterruptedException {
        // Polls 100 times at 50 ms, 5 s in all. A trigger different from old counts as new, and
        // passing 0 accepts any alarm.
        for (int i = 0; i < 100; i++) {
            ScheduledAlarm a = alarms.peekNextScheduledAlarm();
            if (a != null && a.triggerAtTime != old) {
                return a;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no new alarm");
    }

    private void assertAlarmIn(long hours, long before) {
        // The offset passed as hours is in milliseconds; for example, 6 * H. Subtracting it must
        // land between before and now, since the alarm was computed from a clock read in that
        // span.
        long at = alarms.peekNextScheduledAlarm().triggerAtTime - hours;
        assertTrue(before <= at && at <= System.currentTimeMillis());
    }

    /**
     * Clicks the list row holding the notification preference, as a user tap would, so the
     * preference's own handling runs.
     */
    private static void toggleNotification(SettingsFragment f) {
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == f.findPreference(f.getString(R.string.preference_key_enable_notification))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Switch on, alarm at last record + 24 h, reminder, snooze, switch off. */
    @Test
    public void reminderFromSettingsThroughSnooze() throws Exception {
        long t = record(2).getTimeInMillis();
        main m = TestSupport.startMain();
        ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        SettingsFragment f = (SettingsFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        toggleNotification(f);
        ScheduledAlarm a = await(0);
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        // The alarm falls exactly 24 hours after the record made 2 hours ago.
        assertEquals(t + 24 * H, a.triggerAtTime);

        // Sending the operation delivers the broadcast that shows the reminder; the idle lets it
        // post notification 1.
        a.operation.send();
        ShadowLooper.idleMainLooper();
        ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification n = nm.getNotification(1);
        assertEquals("Last poop: 2 hours ago", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent snooze = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(SnoozeIntentService.class.getName(), snooze.getComponent().getClassName());

        String key = ctx.getString(R.string.preference_key_snooze_notification);
        // A snooze of "6" reschedules 6 hours ahead. "x" is not a number, so the 2-hour value is
        // expected instead. Each run must also clear the notification.
        for (String hours : new String[]{"6", "x"}) {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, hours).commit();
            long before = System.currentTimeMillis();
            Robolectric.buildIntentService(SnoozeIntentService.class, snooze).handleIntent();
            assertAlarmIn(hours.equals("x") ? 2 * H : 6 * H, before);
            assertEquals(0, nm.size());
        }
        // Each snooze replaces the previous alarm, so only one is scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());

        toggleNotification(f);
        // Toggling again switches the reminder off and removes the alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** Deleting the last record re-targets; a passed target becomes now + 7 minutes. */
    @Test
    public void deletingFromDayListDelaysPassedTarget() throws Exception {
        // The two records are 28 hours apart, so they fall on different dates and the day list
        // holds only the later one.
        record(30);
        Calendar last = record(2);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.preference_key_enable_notification), true)
                .putString(ctx.getString(R.string.preference_key_notification_interval), "24").commit();
        main m = TestSupport.startMain();
        // Selecting the day directly opens its list without tapping the calendar.
        m.onSelectedDayChange(new CalendarFormat(last));
        ShadowLooper.idleMainLooper();
        ListView list = m.findViewById(R.id.listView1);
        // Taken before the delete, since the 7 minutes are counted from when the alarm is reset.
        long before = System.currentTimeMillis();
        m.openContextMenu(list.getChildAt(0));
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getCount());
        // With the later record gone, the target is 30 − 24 = 6 hours ago, already passed, so the
        // alarm moves to now plus 7 minutes.
        await(0);
        assertAlarmIn(7 * 60000L, before);
    }
}
