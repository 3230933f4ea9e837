/*
 * Keeps the settings of one alarm (on or off, hour, minute, sound and the days of the week it
 * repeats on) in the "alarmprefs" preferences and schedules it as a single exact wakeup broadcast
 * to AlarmReceiver. The constructor loads every setting back from those preferences, so each new
 * instance sees what earlier ones saved. The setters save their value at once and, when the alarm
 * is on, call setAlarmEnabled again so the pending broadcast moves to the new next time.
 * setAlarmEnabled works out that next time from the current clock and either replaces or cancels
 * the broadcast.
 */
package com.quavaren.wallaby;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseBooleanArray;

import com.quavaren.wallaby.data.AlarmAudio;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManager
{
    public final android.app.AlarmManager _alarmManager;
    public final PendingIntent _alarmIntent;
    public final SharedPreferences _sharedPreferences;
    /**
     * Index 0 to 6 is the day of the week with Sunday first, matching the keys "d0" to "d6"; a day
     * never saved reads as false.
     */
    public final SparseBooleanArray _alarmActiveDays;
    /**
     * Loaded from the "on" key; setAlarmEnabled sets it true only when a sound is present and
     * exact alarms are allowed.
     */
    public boolean _isAlarmOn = false;
    public AlarmAudio _sound;
    public int _alarmHour;
    public int _alarmMinutes;
    public final Context context;

    public AlarmManager(Context context)
    {
        this.context = context;
        _alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        _sharedPreferences = context.getSharedPreferences("alarmprefs", Context.MODE_PRIVATE);
        _isAlarmOn = _sharedPreferences.getBoolean("on", false);
        _alarmHour = _sharedPreferences.getInt("hours", 6);
        _alarmMinutes = _sharedPreferences.getInt("minutes", 0);
        try
        {
            String savedSound = _sharedPreferences.getString("sound", "");
            // The sound is stored as JSON with keys i, n, l and s; a stored value that does not
            // parse or lacks any key throws, the entry is removed and _sound stays null.
            JSONObject jSound = new JSONObject(savedSound);
            int id = jSound.getInt("i");
            String name = jSound.getString("n");
            String link = jSound.getString("l");
            boolean stream = jSound.getBoolean("s");
            _sound = new AlarmAudio(name, id, link, stream);
        }
        catch (JSONException e)
        {
            // If not saved correctly, just remove the saved setting
            _sharedPreferences.edit().remove("sound").apply();
        }

        _alarmActiveDays = new SparseBooleanArray(7);
        for (int i = 0; i < 7; i++)
        {
            _alarmActiveDays.put(i, _sharedPreferences.getBoolean("d" + i, false));
        }

        Intent receiver = new Intent(context, AlarmReceiver.class);
        // Request code 0 and the same receiver intent give every instance a matching
        // PendingIntent, so setExact or cancel from a new instance replaces the broadcast an
        // earlier one set.
        _alarmIntent = PendingIntent.getBroadcast(context, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final void setSound(AlarmAudio sound)
    {
        _sound = sound;
        try
        {
            // If the JSON cannot be built, the sound is kept in memory for this instance but is
            // not saved.
            _sharedPreferences.edit().putString("sound", _sound.toJson().toString()).apply();
        }
        catch (JSONException ignored) {}
    }


    /** Sets the time of day the alarm goes off at; an alarm that is on is set again for it. */
    public final void setAlarmTime(int hour, int minutes)
    {
        _alarmHour = hour;
        _alarmMinutes = minutes;
        _sharedPreferences.edit().putInt("hours", hour).putInt("minutes", minutes).apply();
        if (_isAlarmOn)
        {
            setAlarmEnabled(true);
        }
    }

    /** Sets whether the alarm repeats on a day of the week (0 is Sunday); an alarm that is on is set again. */
    public final void setAlarmDay(int day, boolean isActive)
    {
        _alarmActiveDays.put(day, isActive);
        _sharedPreferences.edit().putBoolean("d" + day, isActive).apply();
        if (_isAlarmOn)
        {
            setAlarmEnabled(true);
        }
    }

    /**
     * Returns false when Android S or later does not allow exact alarms, after opening the
     * settings screen that grants them; otherwise it returns enabled as given.
     */
    public final boolean setAlarmEnabled(boolean enabled)
    {
        _isAlarmOn = enabled && _sound != null;
        if (enabled)
        {
            // check for exact alarm permission, per Android S requirements
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if (!_alarmManager.canScheduleExactAlarms())
                {
                    _isAlarmOn = false;
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
                    // The context may be AlarmReceiver's, which has no task to start an activity in
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return false;
                }
            }

            _sharedPreferences.edit().putBoolean("on", true).apply();
            Calendar now = Calendar.getInstance();
            // Zeroing seconds and milliseconds makes the alarm fire at the start of its minute.
            now.set(Calendar.MILLISECOND, 0);
            now.set(Calendar.SECOND, 0);

            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day is 0 to 6, the same index as
            // _alarmActiveDays.
            int day = now.get(Calendar.DAY_OF_WEEK) - 1;
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            int days = 0;

            boolean scheduled = false;
            // Enabled days from today to the end of the week
            for (int i = day; i < 7; ++i)
            {
                // Enabled in future, or today and after now, should set
                if (_alarmActiveDays.get(i) && (i != day || _alarmHour > hour || _alarmHour == hour && _alarmMinutes > minute))
                {
                    // Example: Wednesday (3) at 08:00 with alarm 07:30 and Monday and Friday
                    // active; Wednesday is inactive, Friday (5) matches first, so days is 5 - 3 =
                    // 2.
                    days = i - day;
                    now.add(Calendar.DATE, days);
                    now.set(Calendar.HOUR_OF_DAY, _alarmHour);
                    now.set(Calendar.MINUTE, _alarmMinutes);
                    scheduled = true;
                    break;
                }
            }

            if (!scheduled)
            {
                // Enabled days are the next week
                for (int i = 0; i <= day; ++i)
                {
                    // First enabled day of the next week
                    if (_alarmActiveDays.get(i))
                    {
                        // Example: only Wednesday active, now Wednesday 08:00, alarm 07:30; the
                        // first loop skipped today as the time has passed, here i is 3 and days is
                        // 3 + 7 - 3 = 7. The loop runs up to and including today so a single
                        // active day falls a week ahead.
                        days = i + 7 - day;
                        now.add(Calendar.DATE, days);
                        now.set(Calendar.HOUR_OF_DAY, _alarmHour);
                        now.set(Calendar.MINUTE, _alarmMinutes);
                        scheduled = true;
                        break;
                    }
                }
            }

            if (!scheduled)
            {
                // No day is active, so the alarm fires once at the next occurrence of its time,
                // today or tomorrow.
                now.set(Calendar.HOUR_OF_DAY, _alarmHour);
                now.set(Calendar.MINUTE, _alarmMinutes);
                if (_alarmHour < hour || _alarmHour == hour && _alarmMinutes <= minute)
                {
                    // Alarm time already passed today, set for tomorrow
                    now.add(Calendar.DATE, 1);
                }
            }

            long when = now.getTimeInMillis();
            // RTC_WAKEUP fires at wall-clock time and wakes the device; the alarm fires once, so
            // AlarmReceiver schedules the following one.
            _alarmManager.setExact(android.app.AlarmManager.RTC_WAKEUP, when, _alarmIntent);
        }
        else
        {
            _sharedPreferences.edit().putBoolean("on", false).apply();
            _alarmManager.cancel(_alarmIntent);
        }

        return enabled;
    }
}
