/*
 * Starts whichever activity the manifest declares as the launcher, found through the package
 * manager rather than by naming it, and prints the title, greeting, status and month header shown
 * on its first screen. It asserts nothing, so it fails only if the launch or a view lookup throws.
 */
package com.solteren.poop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: builds the manifest's launcher activity under Robolectric, as
 * Android would on a fresh install, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This returns null when no launcher activity is declared, and the next line would then
        // throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) launcher, launch).setup().get();

        // Child 0 of the calendar is its header row; that row's child 1 holds the month text.
        ViewGroup calendarHeader = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.custom_calendar)).getChildAt(0);
        System.out.println("Title:    " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Greeting: " + ((TextView) activity.findViewById(R.id.textView_name)).getText());
        System.out.println("Status:   " + ((TextView) activity.findViewById(R.id.textView_status)).getText());
        System.out.println("Month:    " + ((TextView) calendarHeader.getChildAt(1)).getText());
    }
}
