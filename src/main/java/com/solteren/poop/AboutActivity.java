/*
 * Shows the installed version name on the about layout, behind the PIN check that
 * PrivacyAppCompatActivity runs before any content is set.
 */
package com.solteren.poop;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends PrivacyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // Left empty when the package lookup fails, so the version string is still formatted.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
        ((TextView) findViewById(R.id.textView_version)).setText(getString(R.string.version, version));
    }
}
