package com.solteren.poop;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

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

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
