/*
 * Schedules a repeating wake-up alarm for the inherited pending intent, timed on the
 * elapsed-realtime clock.
 */
package com.solteren.poop.alarm;

import android.app.AlarmManager;
import android.content.Context;

public class RepeatAlarm extends BaseAlarm {

    /**
     * Defaults to one hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private long mInterval = 60 * 60 * 1000;

    public RepeatAlarm(Context context) {
        super(context);
    }

    @Override
    public void start(long start) {
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // start is in elapsed-realtime milliseconds since boot, not wall-clock time.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, start, mInterval, mPendingIntent);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }
}
