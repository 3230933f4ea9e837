/*
 * Checks how the push work retries and gives up, and that a message still notifies when its image
 * can't be fetched. Each test gets a fresh StandInServer and an application restarted by
 * PushRun.startApp, which drops the WorkManager and Jacapush an earlier test left behind; the
 * server is stopped after each test. The tests reach into the server's push service lists, both to
 * set up refusals and to check what was stored.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.wallaby.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import standin.StandInServer;

/** The push work's retries and error paths, on the push hub's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JacapushTest {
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
     * Gives the state of the unique registration work, or null before that work is enqueued.
     * Checked exceptions from the future are turned into an AssertionError, so the method can be
     * called inside waitFor lambdas.
     */
    WorkInfo registration() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.quavaren.push.REGISTER_WORK").get();
            return infos.isEmpty() ? null : infos.get(0);
        } catch (ExecutionException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void registrationIsRetriedWhileTheHubRefusesTheAppKey() {
        // With no apps known, the hub refuses the app key, so the registration call can't succeed.
        server._pushService._apps.clear();
        AppRun.waitFor(() -> {
            WorkInfo info = registration();
            // ENQUEUED with a run attempt count of one means the work ran once and was put back
            // for a retry instead of failing.
            return info != null && info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 1;
        });
        // A refused registration leaves no device stored on the server.
        assertTrue(server._pushService._devices.isEmpty());
    }

    @Test
    public void callsRetryOnRefusalsAndGiveUpAtTheirLimits() {
        Jacapush push = Jacapush.getInstance();
        SubscriptionUpdate update = new SubscriptionUpdate("unknown-device", List.of(new Subscription("wava-news", false)));
        // the hub answers success false for a device it doesn't know
        assertEquals(Result.retry(), push.callReceiveEvent("m-1", 19, 0L));
        // The second argument sets where retry turns into failure: 19 still retries and 20 fails,
        // and click events and subscription updates follow the same limit.
        assertEquals(Result.failure(), push.callReceiveEvent("m-1", 20, 0L));
        assertEquals(Result.retry(), push.callClickEvent("m-1", 19, 0L));
        assertEquals(Result.failure(), push.callClickEvent("m-1", 20, 0L));
        assertEquals(Result.retry(), push.callUpdateSubscriptions(update, 19, 0L));
        assertEquals(Result.failure(), push.callUpdateSubscriptions(update, 20, 0L));
        // Refused events are not stored by the server.
        assertTrue(server._pushService._events.isEmpty());

        // With the server down the calls can't connect, yet they keep the same limits;
        // registration allows more, retrying at 39 and failing at 40.
        server.stop();
        assertEquals(Result.retry(), push.callRegisterDevice("token", 39, 0L));
        assertEquals(Result.failure(), push.callRegisterDevice("token", 40, 0L));
        assertEquals(Result.retry(), push.callGetTopics(19, 0L));
        assertEquals(Result.failure(), push.callGetTopics(20, 0L));
    }

    @Test
    public void messageWhoseImageFailsStillNotifies() throws Exception {
        // The image URL points at a file the server doesn't have.
        PushRun.deliver(Map.of("message_id", "m-7", "body", "Traffic on the bridge",
                "media_url", server.baseUrl() + "/push/media/missing.png"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        AppRun.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Traffic on the bridge", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification keeps the body text and simply carries no picture.
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
    }
}
