/*
 * Tests the PIN lock from both ends: entering the PIN twice in Settings, then unlocking main
 * through VerifyActivity's on-screen keypad. setUp opens Settings from a started main and keeps
 * the protection switch, so each test can check its on-screen state and its stored value. enter()
 * types into a password preference. refused() checks the error dialog's message and that
 * protection ended up off. The unlock test follows the intents by hand: main finishes and starts
 * VerifyActivity, and a correct PIN starts main again with an extra that lets it stay open.
 */
package com.solteren.poop;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PIN lock, set in Settings and asked for by VerifyActivity. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private PreferenceFragment settings;
    private SwitchPreference protect;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        settings = TestSupport.openSettings(TestSupport.startMain());
        // The switch is looked up by its preference key so the tests can check it after each
        // entry.
        protect = (SwitchPreference) settings.findPreference(settings.getString(R.string.preference_key_password_protect));
    }

    /** A PIN entered twice turns protection on; main then asks for it; wrong PIN is refused, right one opens main. */
    @Test
    public void pinSetTwiceLocksMainUntilRightPin() {
        enter(R.string.preference_key_password, "1234");
        enter(R.string.preference_key_password2, "1234");
        // A matching second entry turns the switch on, both on screen and in shared preferences.
        assertTrue(protect.isChecked());
        assertTrue(protect.getSharedPreferences().getBoolean(protect.getKey(), false));

        main m = TestSupport.startMain();
        // With protection on, a fresh main finishes at once and hands off to VerifyActivity,
        // naming itself as the activity to open afterwards.
        assertTrue(m.isFinishing());
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(main.class, i.getSerializableExtra(VerifyActivity.TAG_CONTENT_ACTIVITY));
        VerifyActivity v = Robolectric.buildActivity(VerifyActivity.class, i).setup().get();
        View wrong = v.findViewById(R.id.textView_wrong);
        // Four wrong digits show the warning. One more key hides it, and DEL clears that digit
        // before the right PIN is entered.
        type(v, "1111");
        assertEquals(View.VISIBLE, wrong.getVisibility());
        type(v, "1");
        assertEquals(View.INVISIBLE, wrong.getVisibility());
        type(v, "DEL");
        type(v, "1234");
        assertTrue(v.isFinishing());
        i = shadowOf(v).getNextStartedActivity();
        assertEquals(main.class.getName(), i.getComponent().getClassName());
        // Main started with this extra stays open instead of asking for the PIN again.
        assertTrue(i.getBooleanExtra("createdByVerify", false));
        assertFalse(Robolectric.buildActivity(main.class, i).setup().get().isFinishing());
    }

    /** A second entry that differs (or comes first), or a PIN that is not 4 characters, is refused with its dialog and turns protection off. */
    @Test
    public void mismatchOrWrongLengthIsRefused() {
        // A second entry with no first entry counts as a mismatch.
        enter(R.string.preference_key_password2, "1234");
        refused(R.string.dialog_mismatch_err);
        enter(R.string.preference_key_password, "1234");
        enter(R.string.preference_key_password2, "1235");
        refused(R.string.dialog_mismatch_err);
        // A matching second entry after a mismatch turns protection on again, so the wrong-length
        // check below starts from on.
        enter(R.string.preference_key_password2, "1234");
        assertTrue(protect.isChecked());
        enter(R.string.preference_key_password, "123");
        refused(R.string.dialog_format_err);
    }

    /**
     * The stored value is read with a default of true, so a missing key would fail the check just
     * like a true one.
     */
    private void refused(int message) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(settings.getString(message), text.getText().toString());
        assertFalse(protect.isChecked());
        assertFalse(protect.getSharedPreferences().getBoolean(protect.getKey(), true));
    }

    private void enter(int key, String value) {
        TestSupport.type(settings, settings.getString(key), value);
    }

    /** Presses the PIN pad's keys, given as "1111" or "DEL". */
    private static void type(Activity v, String keys) {
        // "DEL" is pressed as one key; any other string is split into single characters; for
        // example, "1234" gives four presses.
        for (String k : keys.equals("DEL") ? new String[]{keys} : keys.split("")) {
            key(v.findViewById(R.id.pin_lock_view), k).performClick();
        }
    }

    /**
     * Depth-first search of the keypad for the Button whose text equals the key, or null when none
     * matches.
     */
    private static Button key(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = key(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }
}
