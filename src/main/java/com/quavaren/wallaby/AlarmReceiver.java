/*
 * Handles the alarm broadcast: it holds a wake lock, reloads the alarm settings, schedules the
 * next alarm or turns the alarm off, then plays the saved sound through MediaService and brings
 * the app's launch activity to the front. It stops early when the app has no launch intent, when
 * no sound is saved, or in car mode; in the last two cases the next alarm is still set.
 */
package com.quavaren.wallaby;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.wallaby.data.AlarmAudio;

public class AlarmReceiver extends BroadcastReceiver
{

    public static class AlarmWakeLock
    {
        /**
         * Static so the lock outlives this receiver call; each alarm replaces it with a new lock.
         */
        public static PowerManager.WakeLock __wakeLock;
    }

    public AlarmReceiver()
    {
        super();
    }

    @Override
    public final void onReceive(final Context context, Intent intent)
    {
        Intent launchIntent = null;

        try
        {
            PackageManager pm = context.getPackageManager();
            launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        }
        catch (Exception ignored)
        {
        }

        if (launchIntent == null)
        {
            return;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
        {
            AlarmWakeLock.__wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, AlarmWakeLock.class.getSimpleName());
            // The 30000 ms timeout releases the lock by itself after 30 seconds.
            AlarmWakeLock.__wakeLock.acquire(30000);
        }

        // A new AlarmManager reads the settings saved in preferences, since the receiver keeps no
        // state of its own.
        AlarmManager alarmManager = new AlarmManager(context);

        AlarmAudio sound = alarmManager._sound;
        int dow;
        for (dow = 0; dow < 7; ++dow)
        {
            // If there is any set day, set the next alarm
            if (alarmManager._alarmActiveDays.get(dow))
            {
                alarmManager.setAlarmEnabled(true);
                break;
            }
        }
        // dow reaches 7 only when no day is active; such an alarm was a one-off, so it is switched
        // off.
        if (dow == 7)
        {
            // No more alarms
            alarmManager.setAlarmEnabled(false);
        }

        if (sound == null || sound.name == null)
        {
            // No sound to play
            return;
        }

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR)
        {
            // Do not start when in car mode.
            return;
        }

        Uri audioUri = Uri.parse(sound.link);
        MediaServiceController.PlayCommandBuilder builder = new MediaServiceController.PlayCommandBuilder(audioUri, sound.name);
        Bundle extras = builder._extras;
        // Stream sounds are sent as type 0 with their id, other sounds as type 1 without one.
        if (sound.isStream)
        {
            extras.putInt("type", 0);
            extras.putInt("id", sound.id);
        }
        else
        {
            extras.putInt("type", 1);
        }

        // The builder's extras go to MediaService under the AUDIO_STREAM_INFO key, with the
        // builder's URI as the intent data.
        Intent startIntent = new Intent(Intent.ACTION_VIEW, builder._uri, context, MediaService.class)
                .putExtra("com.quavaren.media.AUDIO_STREAM_INFO", extras);
        MediaService.safeStart(context, startIntent);

        // FLAG_ACTIVITY_CLEAR_TOP closes activities stacked above the launch activity when it is
        // already running.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }
}
