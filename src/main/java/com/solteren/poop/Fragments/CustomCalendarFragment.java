/*
 * Shows a month calendar, tells the host activity which day was tapped, and opens the record
 * editor from a floating button. When it attaches, it checks that the host implements
 * OnCalendarFragmentInteractionListener, keeps the context, and registers for database change
 * events and shared-preference changes; onDestroy removes both registrations. Each database event
 * makes the calendar reload its visible events. A change to the start-weekday preference moves the
 * calendar's first day of the week while it is showing.
 */
package com.solteren.poop.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteren.poop.CalendarFormat;
import com.solteren.poop.CalendarView.EventCalendarView;
import com.solteren.poop.EditPoopActivity;
import com.solteren.poop.PoopDbHelper;
import com.solteren.poop.R;

import java.util.Calendar;

public class CustomCalendarFragment extends Fragment implements PoopDbHelper.OnDBChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener{

    private static final String LOG_TAG = "CustomCalendarFrag";
    /**
     * The preference stores the weekday as a string, so this default is also a string and is
     * parsed with Integer.parseInt wherever it is read.
     */
    private static final String DEFAULT_FIRST_DAY_OF_WEEK = "1";

    private OnCalendarFragmentInteractionListener mListener;
    private EventCalendarView mCalendarView;
    private Context mContext;

    public CustomCalendarFragment() {
        // Required empty public constructor
    }

    public static CustomCalendarFragment newInstance() {
        return new CustomCalendarFragment();
    }

    /**
     * On API levels below M this is the only onAttach that runs. From M on, the platform's
     * onAttach(Context) also calls this method, and the version check stops the listener
     * registration from happening twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Throws if the host cannot receive day selections. Each registration made here is matched by
     * an unregistration in onDestroy, which relies on mContext being set here.
     */
    private void onAttachToContext(Context context) {
        if (context instanceof OnCalendarFragmentInteractionListener) {
            mListener = (OnCalendarFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCalendarFragmentInteractionListener");
        }
        mContext = context;
        PoopDbHelper.getInstance(context).registerListener(this);

        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.custom_calendar, container, false);
        mCalendarView = (EventCalendarView) v.findViewById(R.id.custom_calendar);

        // Integer.parseInt throws NumberFormatException if the stored preference value is not
        // integer text.
        int firstDay = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(getString(R.string.preference_key_start_weekday),
                        DEFAULT_FIRST_DAY_OF_WEEK));

        mCalendarView.setFirstDayOfWeek(firstDay);
        mCalendarView.setOnDaySelectedListener(new EventCalendarView.OnDaySelectedListener() {
            @Override
            public void onDaySelected(final EventCalendarView eventCalendarView, final Calendar day) {
                // The tapped day is wrapped in a CalendarFormat before being handed to the host,
                // which decides what to show for it.
                CalendarFormat newDate =
                        new CalendarFormat(day);
                mListener.onSelectedDayChange(newDate);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts EditPoopActivity with no extras.
                Intent intent = new Intent(mContext, EditPoopActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the host call onCreateOptionsMenu below, which adds no items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Removes the registrations made in onAttachToContext, using the context stored there.
        PoopDbHelper.getInstance(mContext).unregisterListener(this);

        PreferenceManager.getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }


    @Override
    public void onDataAdded(long rowID, ContentValues values) {
        // Every database event reloads the calendar's events, whatever row or values changed.
        mCalendarView.updateLiveScreenEvent();
    }

    @Override
    public void onDataUpdate(int rowNum, ContentValues values) {
        mCalendarView.updateLiveScreenEvent();
    }

    @Override
    public void onDataDeleted(int rowDeleted) {
        mCalendarView.updateLiveScreenEvent();
    }

    @Override
    public void onDBRestore() {
        mCalendarView.updateLiveScreenEvent();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the start-weekday key is handled; changes to any other preference are ignored.
        if (key.equals(getString(R.string.preference_key_start_weekday))) {
            int firstDay = Integer.parseInt(sharedPreferences.getString(key, DEFAULT_FIRST_DAY_OF_WEEK));

            // Skips the call when the calendar already starts on that weekday.
            if (mCalendarView.getFirstDayOfWeek() != firstDay) {
                mCalendarView.setFirstDayOfWeek(firstDay);
            }
        }
    }

    /**
     * Any activity that hosts this fragment must implement this interface, or onAttachToContext
     * throws.
     */
    public interface OnCalendarFragmentInteractionListener {
        void onSelectedDayChange(CalendarFormat day);
    }
}
