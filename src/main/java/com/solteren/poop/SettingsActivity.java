package com.solteren.poop;

import android.os.Bundle;

import com.solteren.poop.Fragments.SettingsFragment;

/**
 * Hosts SettingsFragment. It is an AppCompatActivity because the fragment shows the support
 * dialogs of the shape and colour pickers.
 */
public class SettingsActivity extends PrivacyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance())
                    .commit();
        }
    }
}
