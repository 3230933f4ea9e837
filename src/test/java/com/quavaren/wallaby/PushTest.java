/*
 * Runs the app with push set up by PushRun.startApp and checks the push path against
 * StandInServer's push service: subscribing to a topic from Settings, delivering messages, showing
 * notifications, opening their links by tapping, and recording Received and Clicked events at the
 * hub. Notifications are read from the shadowed NotificationManager, and taps go through
 * NotificationActivity, whose started intent is then given to MainActivity. The single test runs
 * as one sequence, so each step relies on what the last left behind: the registered device, its
 * subscription and the notification count.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import com.quavaren.push.Jacapush;
import com.quavaren.push.NotificationActivity;
import com.quavaren.push.PushRun;
import com.quavaren.wallaby.feature.AppSettingsCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Push messages through the app as it starts, on the stand-ins of the push hub and of Firebase messaging. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class PushTest {
    StandInServer server;
    Application app;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        app = PushRun.startApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Every notification posted so far; the test counts them to know when a delivery has been
     * shown.
     */
    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** What the hub recorded, as "message event" */
    List<String> events() {
        List<String> events = new ArrayList<>();
        // Each recorded event must carry message_id and event; e.g. a click on m-101 becomes
        // "m-101 Clicked".
        server._pushService._events.forEach(e -> events.add(e.get("message_id").getAsString() + " " + e.get("event").getAsString()));
        return events;
    }

    /** Taps the notification: NotificationActivity runs and starts the app with the message. */
    Intent tap(Notification notification) {
        // Cleared first so getNextStartedActivity returns what NotificationActivity started, not
        // an earlier launch; the activity is built from the intent saved in the notification's
        // PendingIntent.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void messagesNotifyOpenTheirLinksAndReachTheHub() throws Exception {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Settings");
        View settings = LaunchTest.content(activity).getView();
        AppRun.waitFor(() -> AppRun.texts(settings).contains("Notification topics"));
        // Takes the first registered device, so the test expects the app to have registered one by
        // the time Settings shows its topics.
        String device = server._pushService._devices.keySet().iterator().next();

        AppRun.tap(activity, settings, "Notification topics");
        DialogFragment topics = (DialogFragment) LaunchTest.content(activity).getChildFragmentManager().findFragmentByTag("topics");
        View dialog = topics.requireDialog().getWindow().getDecorView();
        AppRun.tap(activity, dialog, "Contests");
        // The subscription reaches the server asynchronously; getOrDefault keeps the wait from
        // failing while the device has no subscription map yet.
        AppRun.waitFor(() -> server._pushService._subscriptions.getOrDefault(device, Map.of()).containsKey("wava-contests"));
        assertEquals(true, server._pushService._subscriptions.get(device).get("wava-contests"));
        topics.dismiss();

        // The custom-scheme link opens a feature inside the app, and media_url gives the
        // notification a picture.
        PushRun.deliver(Map.of("message_id", "m-101", "body", "Win tickets to the show", "link_url", "jav4-wava://website",
                "media_url", server.baseUrl() + "/push/media/contest.png"));
        AppRun.waitFor(() -> notifications().size() == 1);
        Notification deepLink = notifications().get(0);
        assertEquals("Win tickets to the show", deepLink.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(deepLink.extras.get(Notification.EXTRA_PICTURE));

        Intent opened = tap(deepLink);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The title changes asynchronously once the link is handled, so it is waited for.
        AppRun.waitFor(() -> "Website".contentEquals(linked.getTitle()));
        assertEquals(WebLinkFragment.class, LaunchTest.content(linked).getClass());

        String page = server.baseUrl() + "/site/news.html";
        PushRun.deliver(Map.of("message_id", "m-102", "body", "Read the news", "link_url", page));
        AppRun.waitFor(() -> notifications().size() == 2);
        // A plain web link given to a running MainActivity through onNewIntent opens a
        // FragmentContainerActivity with the URL in its fragment arguments.
        linked.onNewIntent(tap(notifications().get(1)));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getBundleExtra("com.quavaren.wallaby.fragmentArgs").getString(WebLinkFragment.ARG_URL));

        AppRun.waitFor(() -> events().size() == 4);
        // Sorted, because the hub may record Received and Clicked in either order.
        assertEquals(List.of("m-101 Clicked", "m-101 Received", "m-102 Clicked", "m-102 Received"), events().stream().sorted().toList());

        ((CompoundButton) settings.findViewWithTag(AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS)).performClick();
        // The settings switch was just turned off, so this message is only logged; the wait on
        // Jacapush's last log message stands in for a notification that never comes, and the count
        // stays at 2.
        PushRun.deliver(Map.of("message_id", "m-103", "body", "Not shown"));
        AppRun.waitFor(() -> String.valueOf(Jacapush.getInstance().getLastLogMessage().getValue()).contains("m-103"));
        assertFalse(Jacapush.getInstance().isEnabled());
        assertEquals(2, notifications().size());
    }
}
