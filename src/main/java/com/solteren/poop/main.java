/*
 * Main screen, built from a toolbar, a navigation drawer and one fragment container, content_main,
 * which starts with the calendar. Tapping a calendar day pushes a daily-record fragment onto the
 * back stack, always under one shared name. Choosing the calendar or statistics from the drawer
 * pops all of those entries and replaces the container. The drawer's settings and about items
 * launch separate activities. The activity also listens for preference changes to refresh the
 * greeting, and for database events to recompute a status line about the last and average records.
 * A back-stack listener sets the toolbar title from the current fragment's tag, which is why every
 * transaction here tags its fragment with a title or a date.
 */
package com.solteren.poop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.solteren.poop.Fragments.CustomCalendarFragment;
import com.solteren.poop.Fragments.DailyRecordFragment;
import com.solteren.poop.Fragments.SettingsFragment;
import com.solteren.poop.Fragments.StatisticsFragment;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class main extends PrivacyAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CustomCalendarFragment.OnCalendarFragmentInteractionListener,
        PoopDbHelper.OnDBChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = "main";
    /**
     * Every day-detail transaction is added under this one name, so a single inclusive
     * popBackStack removes all of them at once.
     */
    private static final String FRAG_TRANSACTION_TAG = "FrAgMeNt";

    /**
     * Used only as the fragment tag of the settings fragment placed in content_main.
     */
    private static final String TAG_SETTING = "12345";

    private DrawerLayout mDrawer;
    private NavigationView mNavigation;
    private ActionBarDrawerToggle mToggle;
    private ActionBar mActionBar;
    private FragmentManager mFragmentMngr;
    private TextView mTextView_Status;

    private PoopDbHelper mDBHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();


        // The same shared helper the fragments register with; it is used for status queries and
        // change events.
        mDBHelper = PoopDbHelper.getInstance(this);

        /* Drawer */
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mToggle = new mainDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(mToggle);

        /* Navigation View */
        mNavigation = (NavigationView) findViewById(R.id.nav_view);
        mNavigation.setNavigationItemSelectedListener(this);

        /* Fragment */
        mFragmentMngr = getFragmentManager();

        // Runs on every onCreate, so the container always starts on a new calendar fragment,
        // replacing whatever fragment the manager restored.
        mNavigation.setCheckedItem(R.id.nav_calendar);
        switchFragment(R.id.nav_calendar);

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Both listeners are removed in onDestroy.
        mDBHelper.registerListener(this);

        mTextView_Status = (TextView) findViewById(R.id.textView_status);

        mFragmentMngr.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The title comes from the tag of whatever fragment is now in the container,
                // either a drawer item title or a medium-format date.
                Fragment fragment = mFragmentMngr.findFragmentById(R.id.content_main);
                mActionBar.setTitle(fragment.getTag());
            }
        });

        setGreeting();
        updateStatus();

    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        mDBHelper.close();
        mDBHelper.unregisterListener(this);
        super.onDestroy();
    }



    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the activity's state is restored, so the toolbar icon matches whether the
        // drawer is open.
        mToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only otherwise pops the fragment back stack or
        // leaves the activity.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates no menu, so the toolbar shows no options items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set to false once an item is handled here; handled items return true without calling the
        // superclass.
        boolean returnSuper = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Reuses a settings fragment already tagged TAG_SETTING if there is one. The replace
            // is not added to the back stack.
            Fragment fragment = mFragmentMngr.findFragmentByTag(TAG_SETTING);
            if (fragment == null) {
                fragment= SettingsFragment.newInstance();
            }
            mFragmentMngr.beginTransaction().replace(R.id.content_main, fragment, TAG_SETTING).commit();
            returnSuper = false;
        } else if (id == android.R.id.home) {
            this.finish();
            returnSuper = false;
        }

        return returnSuper ? super.onOptionsItemSelected(item) : true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The drawer closes after switching, and returning true marks the tapped item as selected.
        switchFragment(id);

        mDrawer.closeDrawer(GravityCompat.START);
        return true;
    }


    private void switchFragment(int id) {
        // The drawer item's title serves both as the fragment tag and as the toolbar title.
        CharSequence title = mNavigation.getMenu().findItem(id).getTitle();
        if (id == R.id.nav_calendar) {
            Fragment fragment = CustomCalendarFragment.newInstance();
            // Pops every day-detail entry first, so after switching, Back does not return to an
            // old day view.
            mFragmentMngr.popBackStack(FRAG_TRANSACTION_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragmentMngr.beginTransaction().replace(R.id.content_main, fragment, (String) title).commit();
            mActionBar.setTitle(title);
        } else if (id == R.id.nav_statistics) {
            Fragment fragment = StatisticsFragment.newInstance();
            mFragmentMngr.popBackStack(FRAG_TRANSACTION_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragmentMngr.beginTransaction().replace(R.id.content_main, fragment, (String) title).commit();
            mActionBar.setTitle(title);
        } else if (id == R.id.nav_settings) {
            // Settings and about open as separate activities, leaving the container and the title
            // unchanged.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onSelectedDayChange(CalendarFormat gc) {
        // The fragment gets the day formatted with its own DATE_PATTERN. The tag is a medium-style
        // date, which the back-stack listener then shows as the title.
        Fragment fragment = DailyRecordFragment.newInstance(gc.formatPattern(DailyRecordFragment.DATE_PATTERN));
        mFragmentMngr.beginTransaction()
                .replace(R.id.content_main, fragment, gc.formatDate(DateFormat.MEDIUM))
                .addToBackStack(FRAG_TRANSACTION_TAG)
                .commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the username preference refreshes the greeting.
        if (key.equals(getString(R.string.preference_key_username))) {
            setGreeting();
        }
    }

    @Override
    public void onDataAdded(long rowID, ContentValues values) {
        // Each database event, whatever it is, recomputes the whole status line.
        updateStatus();
    }

    @Override
    public void onDataUpdate(int rowNum, ContentValues values) {
        updateStatus();
    }

    @Override
    public void onDataDeleted(int rowDeleted) {
        updateStatus();
    }

    @Override
    public void onDBRestore() {
        updateStatus();
    }

    /**
     * Adds nothing to ActionBarDrawerToggle and passes all its arguments straight to the
     * superclass.
     */
    private class mainDrawerToggle extends ActionBarDrawerToggle {

        mainDrawerToggle(Activity activity, DrawerLayout drawerLayout,
                         Toolbar toolbar, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }
    }

    private void setGreeting() {
        // The greeting is shown in the first header view of the navigation drawer.
        TextView textView_name = (TextView) mNavigation.getHeaderView(0).findViewById(R.id.textView_name);
        String name = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.preference_key_username), getString(R.string.guest));
        textView_name.setText(name);
    }

    private void updateStatus() {

        // When no record exists, lastPoop is null and the line shows status_no_record instead.
        PoopRecord lastPoop = PoopStatus.getLastPoop(mDBHelper);

        if (lastPoop != null) {
            String statusStr = String.format("%s: %s", getString(R.string.last_poop),
                    PoopStatus.getStatusString(lastPoop.getCalendar(), getResources()));

            PoopRecord earliestPoop = PoopStatus.getEarlistPoop(mDBHelper);
            // One is added so that the current day counts: if the earliest record is from today,
            // the difference is 0 and daysRecorded becomes 1.
            long daysRecorded = PoopStatus.getDiffDays(earliestPoop.getCalendar(), new GregorianCalendar());
            daysRecorded += 1;

            // The average line appears only once at least MIN_RECENT_DAYS have been recorded, and
            // the span it covers is capped at MAX_RECENT_DAYS.
            if (daysRecorded >= PoopStatus.MIN_RECENT_DAYS) {
                daysRecorded = Math.min(daysRecorded, PoopStatus.MAX_RECENT_DAYS);

                String avgStr = String.format("%s: %s",
                        getResources().getQuantityString(R.plurals.recent_avg, (int) daysRecorded, (int) daysRecorded),
                        PoopStatus.getAveragePoopsString(mDBHelper, getResources(), daysRecorded));

                // The average is added on its own line below the last-record text.
                statusStr = statusStr.concat("\n" + avgStr);
            }

            mTextView_Status.setText(statusStr);
        } else {
            mTextView_Status.setText(getString(R.string.status_no_record));
        }

    }
}
