/*
 * Tests the alarm screen from setting an alarm to playback. The helpers open the Alarm menu item,
 * pick a time and a sound through their dialogs, and read or fire the alarms Robolectric's
 * ShadowAlarmManager recorded. Firing an alarm yields the start command sent to MediaService, and
 * play runs a real MediaService with that command to see what it plays. Exact-alarm permission is
 * granted before each test, and one test takes it away to check the settings request.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import com.quavaren.media.service.MediaService;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

/** The alarm, set from the app's start, wakes with the chosen stream at its time and brings the app up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class AlarmTest {
    /**
     * Started before each test so that launch can load the app config and streams from it.
     */
    StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // Granted here by default; the test without exact alarms turns it off again itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static AlarmFragment openAlarm(MainActivity activity) {
        AppRun.tapMenu(activity, "Alarm");
        // Returns the fragment now shown in the main content area after the menu tap.
        return (AlarmFragment) LaunchTest.content(activity);
    }

    static void pickTime(AlarmFragment alarm, int hour, int minute) {
        // Tapping the time row opens a TimePickerDialog. The time is set in the dialog and
        // confirmed with its OK button, as a user would.
        alarm.getView().findViewById(R.id.alarm_time_container).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the fragment handle the confirmed time, including rescheduling an alarm that is
        // already on.
        AppRun.idle();
    }

    static void pickSound(MainActivity activity, AlarmFragment alarm, String name) {
        alarm.getView().findViewById(R.id.alarm_sound_container).performClick();
        AppRun.idle();
        // The sound dialog lists the streams by name, and the row with this text is tapped.
        AppRun.tap(activity, ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }

    /** The time of day of the system alarm set, "HH:MM". */
    static String time(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Read in the JVM's default time zone: 06:30 today, for example, gives "06:30".
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    /** Fires the system alarm as AlarmManager would at its time; gives the command MediaService received. */
    static Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Sends the alarm's pending intent as AlarmManager would. Its handling may start
        // MediaService.
        alarms().fireAlarm(alarm);
        AppRun.idle();
        // null when the alarm started no service, which the car-mode test relies on.
        return shadowOf(app()).getNextStartedService();
    }

    /** What MediaService does with the command: it plays the stream's address under the stream's name. */
    static String play(Intent command) {
        // Runs onCreate and onStartCommand with the alarm's intent, so the service sets up its
        // player from it.
        MediaService service = Robolectric.buildService(MediaService.class, command).create().startCommand(0, 1).get();
        AppRun.idle();
        // Builds a string such as "WAVA FM <stream url> playing": the metadata title, the player's
        // current URI and whether it starts on its own.
        String played = service.buildGenericMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                + " " + service._exoPlayer.getCurrentMediaItem().localConfiguration.uri
                + (service._exoPlayer.getPlayWhenReady() ? " playing" : " paused");
        // Stops the service so its player does not outlive the helper.
        service.stop();
        return played;
    }

    @Test
    public void alarmPlaysChosenStreamAtItsTimeAndBringsAppUp() {
        MainActivity activity = AppRun.launch();
        AlarmFragment alarm = openAlarm(activity);
        pickSound(activity, alarm, "WAVA FM Playlist");
        pickTime(alarm, 6, 30);
        // Turning the toggle on schedules the alarm with the chosen sound and time.
        alarm._toggleButton.performClick();

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        // RTC_WAKEUP is a wall-clock alarm that wakes the device.
        assertEquals(android.app.AlarmManager.RTC_WAKEUP, set.get(0).type);
        assertEquals("06:30", time(set.get(0)));
        // 06:30 is set for the next time it comes, never in the past.
        assertTrue(set.get(0).triggerAtTime > System.currentTimeMillis());

        Intent command = fire(set.get(0));
        assertEquals(Intent.ACTION_VIEW, command.getAction());
        // The "WAVA FM Playlist" sound is sent as the stream's playlist address.
        assertEquals(server.baseUrl() + "/stream/wava.pls", command.getData().toString());
        String played = play(command);
        // Once the alarm has been handled, MainActivity must be started as a new task.
        Intent launched = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // a one-off alarm is off once it went off
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmIsChangedSurvivesRestartRepeatsAndIsCancelled() {
        MainActivity activity = AppRun.launch();
        AlarmFragment alarm = openAlarm(activity);
        pickSound(activity, alarm, "WAVA FM");
        pickTime(alarm, 7, 45);
        alarm._toggleButton.performClick();
        // 07:45 was set as soon as the toggle went on.
        assertEquals("07:45", time(alarms().peekNextScheduledAlarm()));
        // changed: set again for the new time, and for the next day it repeats on (tomorrow)
        pickTime(alarm, 22, 10);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // getWeekdays is indexed by Calendar's DAY_OF_WEEK (1 for Sunday), so this gives
        // tomorrow's name as the repeat dialog lists it in the default locale.
        String day = new DateFormatSymbols(Locale.getDefault()).getWeekdays()[tomorrow.get(Calendar.DAY_OF_WEEK)];
        alarm.getView().findViewById(R.id.alarm_repeat_container).performClick();
        AppRun.idle();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.tap(activity, days.getWindow().getDecorView(), day);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Changing time and days replaces the alarm rather than adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm set = alarms().peekNextScheduledAlarm();
        assertEquals("22:10", time(set));
        // Scheduled for 22:10 within a day after this time tomorrow: 22:10 today if still ahead,
        // or 22:10 tomorrow.
        assertTrue(set.triggerAtTime - tomorrow.getTimeInMillis() < 24 * 3600000L);

        // the app restarts: AlarmManager kept the alarm and the screen shows it
        activity.finish();
        // A new activity reads the alarm back from what was saved, not from the old fragment.
        activity = AppRun.launch();
        alarm = openAlarm(activity);
        assertTrue(alarm._toggleButton.isChecked());
        // 22:10 is shown as "10:10 PM", together with the chosen sound.
        assertTrue(AppRun.texts(alarm.getView()).containsAll(List.of("10:10 PM", "WAVA FM")));

        // The alarm captured before the restart is still the one fired.
        Intent command = fire(set);
        String played = play(command);
        // The "WAVA FM" sound plays the 128 mp3 stream and starts without a tap.
        assertEquals("WAVA FM " + server.baseUrl() + "/stream/wava-128.mp3 playing", played);
        // it repeats: set again (AlarmManager's Calendar goes by the host's clock, so for the same day here)
        assertEquals("22:10", time(alarms().peekNextScheduledAlarm()));

        // cancelled
        activity.finish();
        activity = AppRun.launch();
        // Switching the toggle off in a freshly launched screen must cancel the stored alarm.
        openAlarm(activity)._toggleButton.performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutExactAlarmsTheSettingIsAskedForAndNothingIsSet() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity activity = AppRun.launch();
        AlarmFragment alarm = openAlarm(activity);
        alarm._toggleButton.performClick();
        Intent asked = shadowOf(app()).getNextStartedActivity();
        // Without permission, the toggle sends the user to the system setting for exact alarms, as
        // a new task.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, asked.getAction());
        assertTrue((asked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The toggle does not stay on, so the screen does not show an alarm that was never set.
        assertFalse(alarm._toggleButton.isChecked());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void inCarModeTheAlarmPlaysNothing() {
        MainActivity activity = AppRun.launch();
        AlarmFragment alarm = openAlarm(activity);
        alarm._toggleButton.performClick();
        // Car mode is switched on only after the alarm is set, so it is checked when the alarm
        // goes off, not when it is set.
        shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        // In car mode, firing the alarm starts no service and brings no screen up.
        assertNull(fire(alarms().peekNextScheduledAlarm()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
