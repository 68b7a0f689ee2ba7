/*
 * Shows a PIN pad and only opens a requested activity once the PIN entered matches the stored
 * password. The class to open comes from the starting intent under TAG_CONTENT_ACTIVITY. A correct
 * PIN records a credential in CredentialSingleton, finishes this screen, and starts the target on
 * top of its declared parent activities. A wrong PIN shows an error and clears the pad, and the
 * error hides again once the user edits the PIN.
 */
package com.solteren.poop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

public class VerifyActivity extends AppCompatActivity {

    public static final String LOG_TAG = "PinLockView";
    /**
     * Extra key under which the caller must put the Class of the activity to open after a correct
     * PIN.
     */
    public static final String TAG_CONTENT_ACTIVITY = "contentActivity";

    private TextView mTextView_Wrong;
    private PinLockView mPinLockView;
    private Class<AppCompatActivity> mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validate);
        // Unchecked cast of the serialized Class that the caller stored under
        // TAG_CONTENT_ACTIVITY.
        mActivity = (Class<AppCompatActivity>) getIntent().getSerializableExtra(TAG_CONTENT_ACTIVITY);

        mPinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        IndicatorDots indicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        mTextView_Wrong = (TextView) findViewById(R.id.textView_wrong);

        mPinLockView.attachIndicatorDots(indicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);

        indicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FIXED);
    }

    /**
     * A field initializer, so this listener already exists when onCreate hands it to the PIN view.
     */
    private PinLockListener mPinLockListener = new PinLockListener() {

        @Override
        public void onComplete(String pin) {
            // The credential is recorded before the target starts. addParentStack adds the
            // target's parent activities declared in the manifest, so Back from the target goes to
            // them rather than to this screen, which has already finished.
            if (isPass(pin)) {
                createPass();
                finish();
                Intent intent = new Intent(VerifyActivity.this, VerifyActivity.this.mActivity);
                intent.putExtra("createdByVerify", true);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(VerifyActivity.this);
                stackBuilder.addParentStack(mActivity);
                stackBuilder.addNextIntent(intent);
                stackBuilder.startActivities();
            } else {
                // Wrong password
                mTextView_Wrong.setVisibility(View.VISIBLE);
                mPinLockView.resetPinLockView();
            }
        }

        @Override
        public void onEmpty() {
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            // Any change to the entered digits hides the wrong-PIN message left by the previous
            // attempt.
            mTextView_Wrong.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Requires an exact string match with the stored password; when none is stored, a fixed
     * default is used.
     */
    private boolean isPass(final String inputPwd) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String setPassword = settings.getString(getString(R.string.preference_key_password),
                "12345");
        return inputPwd.compareTo(setPassword) == 0;
    }

    /**
     * Static, so code outside this activity can record a credential without an instance.
     */
    public static void createPass() {
        CredentialSingleton.getInstance().createCredential();
    }

}
