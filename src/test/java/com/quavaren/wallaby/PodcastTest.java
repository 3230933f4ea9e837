package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.QueueItem;
import com.radio.station.WAVA.FM.R;
import com.talvetix.view.AlertDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Podcasts from the app's start: the episode list, the player and its queue, downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp",
        shadows = {DeviceAudio.RealTimeAudioTrack.class, MediaSessions.Service.class, MediaSessions.Controller.class})
public class PodcastTest {
    StandInServer server;
    ServiceController<MediaService> mediaService;
    ServiceController<DownloadService> downloadService;

    @Before
    public void start() throws Exception {
        // The server is started before anything in the app can request a feed or an episode.
        server = StandInServer.start();
        mediaService = DeviceAudio.install();
        DownloadManager.__instance = null;
        com.quavaren.wallaby.feature.RssFeed.__cache.evictAll(); // a list kept from an earlier test in this JVM
        com.quavaren.wallaby.feature.RssFeed.__cacheAge.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric doesn't run services, so the created DownloadService is handed its intents
        // directly, and its binder is what bindService returns for this intent.
        downloadService = Robolectric.buildService(DownloadService.class).create();
        Intent bind = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DownloadService.class), downloadService.get().onBind(bind));
    }

    @After
    public void stop() {
        // Everything set up in start is torn down, even after a failed test.
        downloadService.destroy();
        mediaService.destroy();
        server.stop();
    }

    /** Runs the looper until the condition holds, handing the intents started for DownloadService to it, as the device does. */
    void waitFor(java.util.function.BooleanSupplier condition) {
        // On each poll, every intent recorded for startService is taken off the queue. Only those
        // addressed to DownloadService that carry a link or an action are delivered; the rest are
        // dropped. The condition is checked only after delivery, so a download started during this
        // poll can already count.
        DeviceAudio.waitFor(15000, () -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class).equals(intent.getComponent())
                        && (intent.getData() != null || intent.getAction() != null)) {
                    downloadService.withIntent(intent).startCommand(0, 1);
                }
            }
            return condition.getAsBoolean();
        });
    }

    /** Opens the podcast from the menu and chooses the episode: AudioFeedActivity plays it. */
    static AudioFeedActivity openEpisode(MainActivity activity, String title) {
        return episodeController(activity, title).get();
    }

    // Returns the controller instead of the activity so that a test can recreate
    // AudioFeedActivity.
    static ActivityController<AudioFeedActivity> episodeController(MainActivity activity, String title) {
        AppRun.tapMenu(activity, "Podcast");
        View list = LaunchTest.content(activity).getView();
        // The episode list is filled in from the feed as it loads, so the test waits until the
        // title appears before tapping it.
        AppRun.waitFor(() -> AppRun.texts(list).contains(title));
        assertTrue(LaunchTest.content(activity) instanceof AudioRssFeedFragment);
        AppRun.tap(activity, list, title);
        // Robolectric only records the activity start, so AudioFeedActivity is built from that
        // exact intent and taken through setup.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AudioFeedActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AudioFeedActivity.class, started).setup();
    }

    static AudioFeedPlayerFragment player(AudioFeedActivity activity) {
        return (AudioFeedPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.audioFeedActivityPlayerContainer);
    }

    /** The file MediaService's player plays: an episode's link, or a downloaded file. */
    String playing() {
        return mediaService.get()._exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    // All four must hold at once: the title, the selected play button, the hidden progress
    // indicator and the service's player actually playing. Together they show the screen and
    // MediaService agree.
    boolean plays(AudioFeedPlayerFragment player, String title) {
        return player._title.getText().toString().equals(title) && player._playButton.isSelected()
                && !player._progress.isShown() && mediaService.get()._exoPlayer.isPlaying();
    }

    // The first idle lets the dialog show before its positive button is pressed, and the second
    // runs whatever that button starts.
    static void confirm(FragmentManager fragments) {
        AppRun.idle();
        Fragment dialog = fragments.findFragmentByTag("alert");
        ((AlertDialog) ((AlertDialogFragment) dialog).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    @Test
    public void playsSkipsSeeksAndDownloadsEpisodes() {
        MainActivity main = AppRun.launch();
        AudioFeedActivity activity = openEpisode(main, "Winter Concert Recap");
        AudioFeedPlayerFragment player = player(activity);
        waitFor(() -> plays(player, "Winter Concert Recap"));
        AudioFeedScrollerFragment scroller = (AudioFeedScrollerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.AudioFeedActivityScrollerContainer);
        FeedsTest.loaded(player._image);
        AppRun.assertHigh(player._forwardButton, player._speedButton, scroller._scroller.getChildAt(0),
                scroller._previousButton, scroller._nextButton);
        List<String> queue = new ArrayList<>();
        for (QueueItem item : mediaService.get()._queueItems) {
            queue.add(item._name);
        }
        // The player opens on the second of the feed's four episodes, so the queue position is 1.
        assertEquals(List.of("The Lakeside Band Live", "Winter Concert Recap", "Food Drive Thank You", "New Year Countdown"), queue);
        assertEquals(1, mediaService.get()._queueCurrentPosition);
        assertEquals(server.baseUrl() + "/podcast/media/ep103.mp3", playing());
        // The stubbed episode lasts 3000 ms, and a margin of 50 ms is allowed.
        assertEquals(3000, mediaService.get()._exoPlayer.getDuration(), 50);

        // seek: forward by the feature's 2 s, then back
        player._forwardButton.performClick();
        // Starting near 0, a 2 s skip forward reaches at least 2000 ms, and a skip back brings it
        // under 1500 ms.
        waitFor(() -> player.audioManager.getPosition() >= 2000);
        player._rewindButton.performClick();
        waitFor(() -> player.audioManager.getPosition() < 1500);

        // speed
        player._speedButton.performClick();
        // One click on the speed button gives 2x, both in the player and on the button's label.
        waitFor(() -> mediaService.get()._exoPlayer.getPlaybackParameters().speed == 2f);
        assertEquals("2x", player._speedButton.getText().toString());

        // next and previous episode
        player._nextButton.performClick();
        waitFor(() -> plays(player, "Food Drive Thank You"));
        assertEquals(server.baseUrl() + "/podcast/media/ep102.mp3", playing());
        player._previousButton.performClick();
        waitFor(() -> plays(player, "Winter Concert Recap"));
        assertEquals(server.baseUrl() + "/podcast/media/ep103.mp3", playing());

        // autoplay: the next episode plays when this one ends
        player._autoplayButtonV5.performClick();
        assertTrue(player._autoplayButtonV5.isSelected());
        waitFor(() -> plays(player, "Food Drive Thank You"));
        player._autoplayButtonV5.performClick();
        waitFor(() -> !mediaService.get()._queueAutoAdvance);

        // a download, with progress, into the podcast folder
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        List<Integer> progress = new ArrayList<>();
        player._downloadButtonV5.performClick();
        // The progress values are gathered while the progress bar is visible. The download is
        // finished once the download button is shown again and selected.
        waitFor(() -> {
            if (player._downloadProgressContainer.isShown()) {
                progress.add(player._downloadProgressController._progressBar.getProgress());
            }
            return player._downloadButtonV5.isShown() && player._downloadButtonV5.isSelected();
        });
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The file in the folder has the same length as the one the server holds.
        assertEquals(new File(server._dataDir, "podcast/media/ep102.mp3").length(), files[0].length());

        // a cancelled download
        player._nextButton.performClick();
        waitFor(() -> plays(player, "New Year Countdown"));
        player._downloadButtonV5.performClick();
        // Waiting for some progress makes sure the cancel interrupts a download that is already
        // running.
        waitFor(() -> player._downloadProgressController._progressBar.getProgress() > 0);
        player._downloadProgressController._container.performClick();
        confirm(player.getChildFragmentManager());
        // the download thread drops the partial file once its connection is cut
        waitFor(() -> downloadService.get()._activeDownloads.isEmpty() && folder.listFiles().length == 1);
        assertNull(DownloadManager.getInstance(activity).getDownload(player._item));
        assertFalse(player._downloadButtonV5.isSelected());

        // the downloaded episode plays from its file
        int asked = server._podcastService._requests.size();
        player._previousButton.performClick();
        waitFor(() -> plays(player, "Food Drive Thank You"));
        assertEquals(Uri(files[0]), playing());
        assertEquals(asked, server._podcastService._requests.size());
    }

    @Test
    public void recreatedPlayerKeepsPlayingItsEpisode() {
        ActivityController<AudioFeedActivity> controller = episodeController(AppRun.launch(), "Winter Concert Recap");
        waitFor(() -> plays(player(controller.get()), "Winter Concert Recap"));
        int asked = server._podcastService._requests.size();

        // Recreating the activity must neither finish it nor restart the episode: the request
        // count before and after shows the file was not fetched again.
        controller.recreate();
        assertFalse(controller.get().isFinishing());
        waitFor(() -> plays(player(controller.get()), "Winter Concert Recap"));
        assertEquals("not started again", asked, server._podcastService._requests.size());
    }

    // The file's URI as a string, in the same form as playing() returns.
    static String Uri(File file) {
        return android.net.Uri.fromFile(file).toString();
    }
}
