/*
 * Schedules a one-shot wake-up alarm at a wall-clock time in milliseconds; when it fires, it sends
 * the pending intent held by BaseAlarm.
 */
package com.solteren.poop.alarm;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

public class ExactAlarm extends BaseAlarm {

    public ExactAlarm(Context context) {
        super(context);
    }

    @Override
    public void start(long millis) {
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, plain set may be deferred, so setExact keeps the requested time precise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, millis, mPendingIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, millis, mPendingIntent);
        }
    }

}
