package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quavaren.media.service.MediaService;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** J20: podcasts from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp",
        shadows = {DeviceAudio.RealTimeAudioTrack.class, MediaSessions.Service.class, MediaSessions.Controller.class})
public class PodcastTest {
    StandInServer server;
    ServiceController<MediaService> mediaService;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        mediaService = DeviceAudio.install();
        DownloadManager.__instance = null;
    }

    @After
    public void stop() {
        mediaService.destroy();
        server.stop();
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Podcast");
        View list = LaunchTest.content(activity).getView();
        AppRun.waitFor(() -> AppRun.texts(list).contains("Winter Concert Recap"));
        System.out.println("list: " + AppRun.texts(list));
        AppRun.tap(activity, list, "Winter Concert Recap");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("started: " + intent);
        AudioFeedActivity feed = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup().get();
        AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) feed.getSupportFragmentManager().findFragmentById(R.id.audioFeedActivityPlayerContainer);
        DeviceAudio.waitFor(15000, () -> player._playButton.isSelected() && !player._progress.isShown());
        System.out.println("player: " + AppRun.texts(player.getView()));
        System.out.println("queue: " + mediaService.get()._queueItems + " at " + mediaService.get()._queueCurrentPosition);
        System.out.println("requests: " + server._podcastService._requests);
    }
}
