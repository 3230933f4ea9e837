/*
 * Broadcast receiver that keeps the sleep timer running. Each time it fires it reads the
 * "settings" preferences, reschedules itself with an exact alarm and refreshes an ongoing
 * notification until the stored expiration is reached. At that point it switches the timer off and
 * sends a stop request to MediaService. The notification's cancel action returns to this receiver
 * with ACTION_CANCEL, and tapping the notification opens SleepTimerActivity.
 * initNotificationChannel must have created the channel before the notification can be shown on
 * Android O and later.
 */
package com.quavaren.wallaby;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.feature.SleepTimer;
import com.radio.station.WAVA.FM.R;

public class SleepTimerReceiver extends BroadcastReceiver {
    public static final String TAG = "SleepTimerReceiver";

    /** The id of the sleep timer's notification, which this receiver keeps up to date */
    public static final int NOTIFICATION_ID = 932;

    /** Removes the sleep timer's notification and stops its updates (the timer was switched off). */
    public static void dismissNotification(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Built exactly like the alarm PendingIntent in onReceive (same request code,
            // component and flags, no action), so cancel matches the alarm that onReceive set.
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, SleepTimerReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    /** Creates the channel of the sleep timer's notification (Android O and later; creating it again is harmless). */
    public static void initNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(
                context.getString(R.string.feature_sleep_timer_notification_channel_id), NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.feature_sleep_timer_title))
                .setShowBadge(false)
                .build();
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
        Log.d(TAG, "initNotificationChannel: " + channel.getId());
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        long delay;
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same PendingIntent is used to set the next alarm and to cancel it; only one alarm
        // for this receiver is pending at a time.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, SleepTimerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The cancel runs before the setting is read below, so a cancel tap goes down the same
        // path as an unset timer.
        if ("com.quavaren.wallaby.ACTION_CANCEL".equals(intent.getAction())) {
            SleepTimer.setSleepTimer(context, sharedPreferences, 0);
        }
        int sleepTimerSetting = sharedPreferences.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Setting 0 means off: clear the alarm and the notification and do nothing more.
        if (sleepTimerSetting == 0) {
            if (alarmManager != null) {
                alarmManager.cancel(broadcast);
            }
            notificationManagerCompat.cancel(NOTIFICATION_ID);
            return;
        }
        long sleepTimerRemaining = sharedPreferences.getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0L) - System.currentTimeMillis();
        // More than 100 ms left counts as still running. Anything from 100 down to -2000 counts as
        // having just expired, and anything later than that is treated as stale.
        if (sleepTimerRemaining > 100) {
            // Wake up again in at most a minute to keep the notification current
            if (sleepTimerRemaining < 60000) {
                // Example: 45000 ms left sets the alarm at expiry; 150000 ms left sets it one
                // minute out and shows 2 minutes.
                delay = sleepTimerRemaining;
            } else {
                delay = 60000;
            }
            long nextAlarm = System.currentTimeMillis() + delay;
            if (alarmManager != null) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarm, broadcast);
            }
            // Same request code 0 as the alarm intent, but the action makes the Intent compare
            // unequal, so it is a separate PendingIntent and does not replace the alarm.
            PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, SleepTimerReceiver.class).setAction("com.quavaren.wallaby.ACTION_CANCEL"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.feature_sleep_timer_notification_channel_id));
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.ic_sleeptimer);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // Ongoing, so the user can't swipe it away while the timer runs; it goes away only
            // through cancel.
            builder.setOngoing(true);
            builder.setShowWhen(false);
            Intent activityIntent = new Intent(context, SleepTimerActivity.class);
            // CLEAR_TASK together with NEW_TASK starts SleepTimerActivity in a fresh task from the
            // notification.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            builder.addAction(R.drawable.ic_action_cancel, context.getString(android.R.string.cancel), cancelIntent);
            // Exactly 60000 ms left is not above 60000, so it shows the less-than-one-minute text.
            // 150000 ms left shows 150000 / 60000 = 2.
            if (sleepTimerRemaining > 60000) {
                builder.setContentText(context.getString(R.string.feature_sleep_timer_notification_format, sleepTimerRemaining / 60000));
            } else {
                builder.setContentText(context.getString(R.string.feature_sleep_timer_notification_less_than_one));
            }
            notificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
        } else if (sleepTimerRemaining > -2000) {
            // The alarm reached expiry: switch the setting off, then ask MediaService to stop
            // playback.
            SleepTimer.setSleepTimer(context, sharedPreferences, 0);
            MediaService.safeStart(context, new Intent("com.quavaren.media.service.ACTION_STOP", null, context, MediaService.class));
            notificationManagerCompat.cancel(NOTIFICATION_ID);
        } else {
            // Fired more than 2 s after expiry: only the notification is cleared and playback is
            // not stopped.
            notificationManagerCompat.cancel(NOTIFICATION_ID);
        }
    }
}
