package com.solteren.poop;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens behind the PIN lock. While the password_protect switch is on and no
 * credential has been created in this process, the screen hands over to VerifyActivity, which
 * starts this class again once the PIN is right.
 */
public class PrivacyAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isProtected = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.preference_key_password_protect), false);

        if (isProtected && !CredentialSingleton.getInstance().hasCredential()) {
            Intent intent = new Intent(this, VerifyActivity.class);
            intent.putExtra(VerifyActivity.TAG_CONTENT_ACTIVITY, getClass());
            startActivity(intent);
            finish();
        }
    }
}
