/*
 * Builds the reminder notification from how long ago the latest record was, and removes
 * notifications by id. showReminder reads the last record through PoopStatus, creates the channel
 * on Android 8 and later, and posts under REMINDER_ID, which cancel can then take to clear the
 * reminder.
 */
package com.solteren.poop;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Builds and removes the reminder notification.
 */
public class NotificationFactory {

    /**
     * Posting again with this id replaces the reminder already shown rather than adding a second
     * one.
     */
    public static final int REMINDER_ID = 1;
    private static final String CHANNEL_ID = "reminder";

    private NotificationFactory() {
    }

    /**
     * Tells how long ago the last record was. A tap opens main; the snooze action runs
     * SnoozeIntentService. Nothing is shown while there is no record.
     */
    public static void showReminder(Context context) {
        PoopRecord lastPoop = PoopStatus.getLastPoop(PoopDbHelper.getInstance(context));
        // Without any record there is no elapsed time to report, so nothing is posted.
        if (lastPoop == null) {
            return;
        }
        String text = String.format("%s: %s", context.getString(R.string.last_poop),
                PoopStatus.getStatusString(lastPoop.getCalendar(), context.getResources()));

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and the builder below needs this channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.channel_reminder), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, main.class), flags);
        PendingIntent snooze = PendingIntent.getService(context, 0,
                new Intent(context, SnoozeIntentService.class), flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .addAction(0, context.getString(R.string.snooze), snooze);
        manager.notify(REMINDER_ID, builder.build());
    }

    /**
     * Takes any notification id; pass REMINDER_ID to remove the reminder.
     */
    public static void cancel(Context context, int id) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
