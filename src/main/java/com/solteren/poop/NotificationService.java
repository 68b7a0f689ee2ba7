/*
 * Schedules the next reminder alarm from the most recent record and the interval preference.
 * setAlarmIfNecessary checks the enable preference before calling setAlarm, which starts a new
 * thread. That thread's run method reads the last record and the preferences, computes the target
 * time and hands it to ExactAlarm. Callers choose IMMEDIATE or DELAYED, and the choice matters
 * only when that time has already passed.
 */
package com.solteren.poop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solteren.poop.alarm.ExactAlarm;

public class NotificationService {

    public static final boolean IMMEDIATE = true;
    public static final boolean DELAYED = false;

    private NotificationService() {

    }

    /**
     * A missing enable preference counts as false, so nothing is scheduled.
     */
    public static void setAlarmIfNecessary(Context src, boolean aIsImmediate) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(src);

        if (pref.getBoolean(src.getString(R.string.preference_key_enable_notification), false)) {
            setAlarm(src, aIsImmediate);
        }
    }

    public static void setAlarm(Context src, boolean aIsImmediate) {

        Thread t = new Thread(new PoopAlarmThread(src.getApplicationContext(), aIsImmediate));
        t.start();
    }

    private static class PoopAlarmThread implements Runnable {

        private boolean mImmediateMode;
        private Context mContext;


        public PoopAlarmThread(Context src, boolean aIsImmediate){

            mImmediateMode = aIsImmediate;
            mContext = src;
        }

        private static final long SEVEN_MINUTES = 7 * 60 * 1000;

        @Override
        public void run() {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            PoopDbHelper helper = PoopDbHelper.getInstance(mContext);

            PoopRecord record = PoopStatus.getLastPoop(helper);

            // If there is no record at or before now, no alarm is set.
            if (record != null) {

                String key = mContext.getString(R.string.preference_key_notification_interval);
                int interval_hours = Integer.parseInt(pref.getString(key, "0"));

                // An interval of "6" adds 21,600,000 ms to the record's time, while a missing
                // preference adds nothing.
                long targetTime = record.getCalendar().getTimeInMillis() + (interval_hours * 1000L * 60 * 60);
                long currentTime = System.currentTimeMillis();

                // In DELAYED mode a target in the past moves to seven minutes from now, while
                // IMMEDIATE keeps the computed time.
                if ((!mImmediateMode) && (targetTime < currentTime)) {
                    targetTime = currentTime + SEVEN_MINUTES;
                }

                ExactAlarm alarm = new ExactAlarm(mContext);
                alarm.start(targetTime);
            }

        }
    }
}
