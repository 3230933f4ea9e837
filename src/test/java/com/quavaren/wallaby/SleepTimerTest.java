package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.quavaren.media.service.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import standin.StandInServer;

/**
 * The sleep timer, set from the app's start, keeps its notification up to date and stops playback at expiry.
 * The sleep timer's classes are instrumented so that their wall clock is Robolectric's, which the test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp",
        instrumentedPackages = {"com.quavaren.wallaby.SleepTimer", "com.quavaren.wallaby.feature.SleepTimer"})
public class SleepTimerTest {
    StandInServer server;
    ServiceController<MediaService> mediaService;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // the system alarms go off as Robolectric's clock reaches them
        ShadowAlarmManager.setAutoSchedule(true);
    }

    @After
    public void stop() {
        if (mediaService != null) {
            mediaService.destroy();
        }
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The sleep timer's notification text, or null when it has none up. */
    static String notification() {
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(SleepTimerReceiver.NOTIFICATION_ID);
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Taps the sleep timer in the menu and picks the option of that name. */
    static void setTimer(MainActivity activity, String option) {
        AppRun.tapMenu(activity, "Sleep Timer");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog feature");
        AppRun.tap(activity, dialog.getDialog().getWindow().getDecorView(), option);
    }

    /** MediaService playing the Listen Live stream, as the player or the alarm starts it. */
    MediaService playing() {
        Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "/stream/wava-128.mp3"), app(), MediaService.class);
        mediaService = Robolectric.buildService(MediaService.class, play).create().startCommand(0, 1);
        AppRun.idle();
        return mediaService.get();
    }

    /** The stop command the app sent MediaService, passing over the other services it started. */
    static Intent stopCommand() {
        Intent command;
        do {
            command = shadowOf(app()).getNextStartedService();
        } while (command != null && !"com.quavaren.media.service.ACTION_STOP".equals(command.getAction()));
        return command;
    }

    /** Hands the command the app started MediaService with to the running service. */
    void deliver(Intent command) {
        mediaService.withIntent(command).startCommand(0, 2);
        AppRun.idle();
    }

    @Test
    public void timerStopsPlaybackAtExpiry() {
        MediaService service = playing();
        MainActivity activity = AppRun.launch();
        setTimer(activity, "15 minutes");
        assertEquals("Sleep timer: 15 min remaining", notification());

        pass(Duration.ofMinutes(10));
        assertEquals("Sleep timer: 5 min remaining", notification());
        assertTrue(service._exoPlayer.getPlayWhenReady());

        pass(Duration.ofMinutes(5));
        assertNull(notification());
        deliver(stopCommand());
        assertFalse(service._exoPlayer.getPlayWhenReady());
    }

    @Test
    public void dialogAtExpiryLeavesTheStopToALateAlarm() {
        MediaService service = playing();
        MainActivity activity = AppRun.launch();
        setTimer(activity, "15 minutes");
        // from here the alarms wait to be fired: the one at expiry comes after the dialog has shown the timer run out
        ShadowAlarmManager.setAutoSchedule(false);
        pass(Duration.ofMillis(app().getSharedPreferences("settings", 0)
                .getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0L) - ShadowSystem.currentTimeMillis()));
        AppRun.tapMenu(activity, "Sleep Timer");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm late = alarms.peekNextScheduledAlarm();
        assertNotNull("the alarm at expiry was cancelled", late);
        alarms.fireAlarm(late);
        AppRun.idle();
        deliver(stopCommand());
        assertFalse(service._exoPlayer.getPlayWhenReady());
    }

    @Test
    public void lastMinuteThenCancelFromNotificationActivityAndAction() throws Exception {
        MediaService service = playing();
        MainActivity activity = AppRun.launch();
        setTimer(activity, "30 minutes");
        pass(Duration.ofSeconds(29 * 60 + 30));
        assertEquals("Sleep timer: less than 1 min remaining", notification());
        pass(Duration.ofSeconds(30));
        deliver(stopCommand());
        assertFalse(service._exoPlayer.getPlayWhenReady());

        // a tap on the notification opens SleepTimerActivity, where "Off" cancels the timer
        setTimer(activity, "1 hour");
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(SleepTimerReceiver.NOTIFICATION_ID);
        shown.contentIntent.send();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(SleepTimerActivity.class.getName(), open.getComponent().getClassName());
        SleepTimerActivity timer = Robolectric.buildActivity(SleepTimerActivity.class, open).setup().get();
        AppRun.idle();
        DialogFragment dialog = (DialogFragment) timer.getSupportFragmentManager().findFragmentByTag("sleep timer dialog");
        assertTrue(AppRun.texts(dialog.getDialog().getWindow().getDecorView()).contains("59 min remaining"));
        AppRun.tap(timer, dialog.getDialog().getWindow().getDecorView(), "Off");
        assertNull(notification());
        assertTrue(timer.isFinishing());
        pass(Duration.ofMinutes(61));
        assertNull(stopCommand());

        // the notification's Cancel action cancels it too
        setTimer(activity, "15 minutes");
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(SleepTimerReceiver.NOTIFICATION_ID).actions[0].actionIntent.send();
        AppRun.idle();
        assertNull(notification());
        pass(Duration.ofMinutes(16));
        assertNull(stopCommand());
    }
}
