package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.QueueItem;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.util.AudioManager;
import com.talvetix.view.AlertDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import standin.StandInServer;

/** The rules the podcast job rests on: the queue handed to MediaService, a failed download, the guest play limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp",
        shadows = {DeviceAudio.RealTimeAudioTrack.class, MediaSessions.Service.class, MediaSessions.Controller.class})
public class PodcastRulesTest {
    // Set only by the tests that serve files, so stop checks it for null.
    StandInServer server;

    @Before
    public void start() {
        // The singleton is static, so without this reset a DownloadManager built for an earlier
        // test's context would still be in use.
        DownloadManager.__instance = null;
        com.quavaren.wallaby.feature.RssFeed.__cache.evictAll(); // a list kept from an earlier test in this JVM
        com.quavaren.wallaby.feature.RssFeed.__cacheAge.clear();
        // The download code is exercised with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    // The episode names in queue order, so that whole queues can be compared as lists of strings.
    static List<String> titles(List<QueueItem> queue) {
        List<String> titles = new ArrayList<>();
        for (QueueItem item : queue) {
            titles.add(item._name);
        }
        return titles;
    }

    @Test
    public void queueHoldsUpTo25EpisodesAndDownloadedOnesPlayFromTheirFiles() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).create().get();
        // The smallest settings the feature is built from here, a content type and the node to
        // read titles from.
        JsonObject settings = JsonParser.parseString("{\"content_type\": 3, \"title\": {\"node_name\": \"title\"}}").getAsJsonObject();
        AudioRssFeed feature = new AudioRssFeed(550, "Podcast", Feature.DisplayType.MENU_ITEM, null, null, null, 0,
                Feature.DetailDisplayType.NORMAL, 0, settings);
        List<FeedItem> episodes = new ArrayList<>();
        // Thirty episodes, e0 to e29, each with its own link and none of them downloaded.
        for (int i = 0; i < 30; i++) {
            episodes.add(new FeedItem("e" + i, "Episode " + i, null, null, null, null, null, null, null, "http://host/e" + i + ".mp3"));
        }
        AudioManager audio = new AudioManager(activity, activity, false) {};

        // Choosing episode 28 of 30 puts the 25-episode window at the end of the list. It starts
        // at Episode 5 (30 − 25), and the chosen episode sits at position 23 (28 − 5).
        audio.playPodcast(feature, episodes.get(28), episodes);
        assertEquals(25, audio.playQueueOnConnected.size());
        assertEquals("Episode 5", audio.playQueueOnConnected.get(0)._name);
        assertEquals("Episode 28", audio.playQueueOnConnected.get(audio.playPositionOnConnected)._name);

        // Near the start, the window begins at the chosen episode itself: Episodes 2 through 26,
        // playing from position 0.
        audio.playPodcast(feature, episodes.get(2), episodes);
        assertEquals(titles(audio.playQueueOnConnected).subList(0, 2), List.of("Episode 2", "Episode 3"));
        assertEquals(0, audio.playPositionOnConnected);
        assertEquals(25, audio.playQueueOnConnected.size());

        // an episode not in the list plays first, before the list
        FeedItem other = new FeedItem("x", "Other", null, null, null, null, null, null, null, "http://host/x.mp3");
        // An episode missing from a three-episode list is put in front of it, which gives four
        // entries with Other first.
        audio.playPodcast(feature, other, episodes.subList(0, 3));
        assertEquals(List.of("Other", "Episode 0", "Episode 1", "Episode 2"), titles(audio.playQueueOnConnected));

        // a downloaded episode plays from its file, one still downloading from its link
        DownloadManager.Download download = DownloadManager.getInstance(activity).newDownload(feature, episodes.get(1), null);
        audio.activeDownloads = Collections.singleton(download.fileName);
        audio.playPodcast(feature, episodes.get(1), episodes.subList(0, 3));
        assertNull(audio.playQueueOnConnected.get(1)._fileUri);
        audio.activeDownloads = Collections.emptySet();
        // Once the download is no longer active, the same episode plays from the file's URI.
        // Episode 0 was never downloaded and keeps a null file URI.
        audio.playPodcast(feature, episodes.get(1), episodes.subList(0, 3));
        assertEquals(Uri.fromFile(new File(download.filePath)).toString(), audio.playQueueOnConnected.get(1)._fileUri);
        assertNull(audio.playQueueOnConnected.get(0)._fileUri);
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        server = StandInServer.start();
        // The service is created directly, not bound, and the download is started by hand with
        // startCommand.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        List<String> heard = new ArrayList<>();
        service.get().addListener(new DownloadService.DownloadServiceListener() {
            public void onFileDownloadStarted(String fileName) { heard.add("started"); }
            public void onFileProgressUpdate(int percent, String fileName) { heard.add("progress"); }
            public void onFileDownloadComplete(String fileName) { heard.add("complete"); }
            public void onFileDownloadCanceled(String fileName) { heard.add("canceled"); }
        });
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        service.withIntent(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .setData(Uri.parse(server.baseUrl() + "/podcast/media/missing.mp3"))
                .putExtra(DownloadService.EXTRA_SAVE_AS, new File(folder, "missing.mp3").getPath())).startCommand(0, 1);
        // Waits for exactly two events, which is how many a failed download produces.
        DeviceAudio.waitFor(10000, () -> heard.size() == 2);
        // No progress and no completion may be reported between the start and the cancel.
        assertEquals(List.of("started", "canceled"), heard);
        // The partial file has been removed, so the folder is empty.
        assertEquals(0, folder.listFiles().length);
        service.destroy();
    }

    /** With a podcast limit of one play for guests, the second episode chosen after the first prompt is refused. */
    @Test
    public void guestPodcastLimitPromptsThenRefuses() throws Exception {
        Path data = Files.createTempDirectory("standin");
        // Files.walk lists each directory before its contents, so every directory is created
        // before the files that go into it.
        try (Stream<Path> files = Files.walk(Path.of("stubs/server/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Path.of("stubs/server/data").relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        Path config = data.resolve("wallaby/com.radio.station.WAVA.FM.json");
        // A limit of one free play, with the texts of both prompts. The Later and No thanks
        // buttons are the ones the test checks.
        String limit = "\"reason_text\": \"Sign in to join WAVA FM Insiders: contests, rewards and more.\", \"podcast_limit\": "
                + "{\"max_count\": 1, \"first_text\": \"[LEFT] free plays left\", \"first_sign_up\": \"Sign up\", \"first_skip\": \"Later\","
                + " \"last_text\": \"Sign up to keep listening\", \"last_sign_up\": \"Sign up\", \"last_no\": \"No thanks\"}";
        // The limit is added right after the existing reason text by replacing that entry with
        // itself plus the limit. If the text is not found, the file is left unchanged and no limit
        // is set.
        Files.writeString(config, Files.readString(config).replace(
                "\"reason_text\": \"Sign in to join WAVA FM Insiders: contests, rewards and more.\"", limit), StandardCharsets.UTF_8);
        // Serves the copied data, including the edited config, on the default port.
        server = new StandInServer(StandInServer.DEFAULT_PORT, data.toFile());
        ServiceController<MediaService> mediaService = DeviceAudio.install();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
        ServiceController<DownloadService> downloadService = Robolectric.buildService(DownloadService.class, bind).create();
        // Robolectric doesn't run services, so binding with this intent is made to return the
        // created DownloadService's own binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), downloadService.get().onBind(bind));
        try {
            AudioFeedActivity activity = PodcastTest.openEpisode(AppRun.launch(), "Winter Concert Recap");
            AudioFeedPlayerFragment player = PodcastTest.player(activity);
            // Opening the first episode brings up the first prompt, and its negative button,
            // Later, lets the episode play.
            AlertDialog prompt = prompt(player);
            assertEquals("Later", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            DeviceAudio.waitFor(10000, () -> mediaService.get()._exoPlayer != null && mediaService.get()._exoPlayer.isPlaying());
            String first = mediaService.get()._exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString();

            player._nextButton.performClick(); // the play the prompt let through
            DeviceAudio.waitFor(10000, () -> !first.equals(mediaService.get()._exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString()));
            String second = mediaService.get()._exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
            // A second Next goes past the one-play limit, so the last prompt appears with No
            // thanks.
            player._nextButton.performClick();
            AlertDialog refusal = prompt(player);
            assertEquals("No thanks", refusal.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            refusal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppRun.idle();
            // After the refusal, the second episode keeps playing, and the refused episode's file
            // was never fetched from the server.
            assertTrue(second.endsWith("ep102.mp3"));
            assertEquals(second, mediaService.get()._exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
            assertFalse(server._podcastService._requests.toString().contains("ep101.mp3"));
        } finally {
            // Both services are destroyed even when an assertion fails; the server is stopped in
            // stop.
            downloadService.destroy();
            mediaService.destroy();
        }
    }

    // Waits until the player shows an AlertDialogFragment under the tag alert, and returns the
    // dialog it holds so its buttons can be read and clicked.
    static AlertDialog prompt(AudioFeedPlayerFragment player) {
        AppRun.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("alert") != null);
        AlertDialogFragment dialog = (AlertDialogFragment) player.getChildFragmentManager().findFragmentByTag("alert");
        return (AlertDialog) dialog.getDialog();
    }
}
