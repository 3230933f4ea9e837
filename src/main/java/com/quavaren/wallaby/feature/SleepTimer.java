/*
 * Offers a sleep timer through a dialog and records the chosen setting and its expiration time in
 * shared preferences. setSleepTimer either clears both values and dismisses the notification when
 * the setting is 0, or computes an expiration, stores it and broadcasts to SleepTimerReceiver.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SleepTimerDialogFragment;
import com.quavaren.wallaby.SleepTimerReceiver;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SleepTimer extends EmptyFeature {

    // region Constructor
    public SleepTimer(final int id, final String name, final FeatureType type, final DisplayType displayType, final String iconName, final List<String> children, final String parentName, final int parentId, final DetailDisplayType detailDisplayType, final int position, final JsonObject options) {
        super(id, name, type, displayType, iconName, children, parentName, parentId, detailDisplayType, position, options);
    }
    // endregion Constructor

    @Override
    public final void onSelected(Context context, FeatureSupportInterface activity) {
        // Selection always shows the dialog; the detail display type is not checked here.
        activity.showFeatureDialogFragment(new SleepTimerDialogFragment());
    }

    /**
     * Settings 1 to 5 map to 15, 30, 60, 90 and 120 minutes from now; for example, setting 2 at
     * time T stores T + 1800000 ms. Any other nonzero value matches no case and stores the current
     * time as the expiration.
     */
    public static void setSleepTimer(final Context context, final SharedPreferences preferences, final int timerSetting) {
        // Zero cancels: both preferences are reset to 0 and the notification is dismissed.
        if (timerSetting == 0) {
            preferences.edit().putInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0)
                    .putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0).apply();
            SleepTimerReceiver.dismissNotification(context);
        } else {
            long expiration = System.currentTimeMillis();
            switch (timerSetting) {
                case 1:
                    expiration += 15 * 60 * 1000L;
                    break;
                case 2:
                    expiration += 30 * 60 * 1000L;
                    break;
                case 3:
                    expiration += 60 * 60 * 1000L;
                    break;
                case 4:
                    expiration += 90 * 60 * 1000L;
                    break;
                case 5:
                    expiration += 120 * 60 * 1000L;
                    break;
            }
            // Notification channels exist only from API 26, so the channel is created there alone,
            // before the receiver is signalled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SleepTimerReceiver.initNotificationChannel(context);
            }
            // apply() updates the in-memory preferences at once, so the new values are in place
            // before the broadcast below, while the disk write finishes later.
            preferences.edit().putInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", timerSetting)
                    .putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", expiration).apply();
            // An explicit intent naming SleepTimerReceiver's class, so the broadcast goes only to
            // that receiver.
            context.sendBroadcast(new Intent(context, SleepTimerReceiver.class));
        }

    }

}
