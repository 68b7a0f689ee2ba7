/*
 * Handles the snooze action on IntentService's worker thread: it dismisses the reminder and sets a
 * new exact alarm a configured number of hours from now.
 */
package com.solteren.poop;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.solteren.poop.alarm.ExactAlarm;

public class SnoozeIntentService extends IntentService {

    public SnoozeIntentService() {
        // The string passed here names the worker thread that IntentService creates.
        super("PostponeAsWorkerThreadName");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // Dismisses the reminder notification before setting the next alarm.
        NotificationFactory.cancel(this, NotificationFactory.REMINDER_ID);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        int hour = 2;
        try{ // 設定値の読み出し時の例外対策
            hour = Integer.parseInt(pref.getString(
                    getString(R.string.preference_key_snooze_notification), "2"));
        }catch (NumberFormatException e){
            hour = 2;
        }

        // A snooze of 3 hours gives 10,800,000 ms; the long literal keeps larger hour counts from
        // overflowing int.
        long pauseTime = 1000L * 60 * 60 * hour;

        ExactAlarm alarm = new ExactAlarm(this);
        alarm.start(System.currentTimeMillis() + pauseTime);
    }
}
