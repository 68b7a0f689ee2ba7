package com.solteren.poop.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * An alarm that, when it goes off, has AlarmReceiver show the reminder. All alarms share one
 * PendingIntent, so starting one replaces the alarm set before and cancel stops it.
 */
public abstract class BaseAlarm {

    protected Context mContext;
    protected PendingIntent mPendingIntent;

    public BaseAlarm(Context context) {
        mContext = context;
        mPendingIntent = getPendingIntent(context);
    }

    /**
     * Sets the alarm at the given time, whose meaning depends on the alarm type.
     */
    public abstract void start(long millis);

    public static void cancel(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(getPendingIntent(context));
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
