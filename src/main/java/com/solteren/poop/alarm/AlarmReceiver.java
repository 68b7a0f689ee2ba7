package com.solteren.poop.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solteren.poop.NotificationFactory;

/**
 * Receives the alarm set by BaseAlarm and shows the reminder.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationFactory.showReminder(context);
    }
}
