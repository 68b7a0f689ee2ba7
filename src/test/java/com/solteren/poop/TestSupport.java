package com.solteren.poop;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.solteren.poop.Fragments.SettingsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests. Robolectric gives each test a new application and data folder but keeps
 * the app's static singletons, so reset() drops them before each test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{PoopDbHelper.class, CredentialSingleton.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static PoopDbHelper db() {
        return PoopDbHelper.getInstance(app());
    }

    /** Stores a record; date is yyyyMMdd and time HH:mm, as in the table. */
    public static long addRecord(String date, String time, int shape, int color, int amount, String memo) {
        return db().putRecord(PoopRecord.createInstance(0, date, time, shape, color, amount, memo));
    }

    /** Starts the launcher activity as the app starts it. */
    public static main startMain() {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens Settings from main's drawer and returns its fragment. */
    public static SettingsFragment openSettings(main m) {
        m.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return (SettingsFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the fragment's list. */
    public static Preference click(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == p) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
        return p;
    }

    /** Opens the text entry's dialog from the list, types the value and presses OK. */
    public static Preference type(PreferenceFragment f, String key, String text) {
        EditTextPreference p = (EditTextPreference) click(f, key);
        p.getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return p;
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
