/*
 * Plays video feed items by driving the app from its list screen into VideoActivity, against a
 * StandInServer and with the feed cache emptied before each test. play is the shared path. It taps
 * the feature in the menu, waits until the item's title is on screen and taps it. It then builds
 * VideoActivity from the intent the tap started and hands it a surface. The single test runs three
 * cases in order on one MainActivity, so each later case starts from the screen the earlier one
 * left.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.View;

import com.quavaren.wallaby.feature.RssFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.StandInServer;

/** A video feed's items play in VideoActivity from the app's start: a plain video, a failing one, a YouTube video. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class VideoTest {
    StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // The cache is a static field, so without the eviction, feed items loaded in an earlier
        // test could be served instead of the server's.
        RssFeed.__cache.evictAll();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opens the feature's list, taps the item and starts the VideoActivity it asks for, its surface shown. */
    static VideoActivity play(MainActivity activity, String feature, String item) {
        AppRun.tapMenu(activity, feature);
        // Both the content's view and the item's text must be present, and checking getView first
        // keeps texts from being asked about a view that is not built yet.
        AppRun.waitFor(() -> LaunchTest.content(activity).getView() != null
                && AppRun.texts(LaunchTest.content(activity).getView()).contains(item));
        AppRun.tap(activity, LaunchTest.content(activity).getView(), item);
        // Read from this activity's shadow, which records the intents the activity started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        // The fake surface holder only keeps the callbacks the activity registered. Calling
        // surfaceCreated on each of them with the view's holder acts as the surface being shown.
        for (SurfaceHolder.Callback callback : shadowOf(video.binding.videoSurface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(video.binding.videoSurface.getHolder());
        }
        return video;
    }

    @Test
    public void feedItemsPlayInVideoActivity() {
        DeviceVideo.install();
        MainActivity activity = AppRun.launch();

        // a plain video plays through the player with its controls: pause, play, to its end
        VideoActivity video = play(activity, "Videos", "Studio Session");
        // The player must report that it is prepared before isPlaying means anything.
        AppRun.waitFor(() -> video._mediaPlayerPrepared);
        assertTrue(video._mediaPlayer.isPlaying());
        System.out.println("video " + video._item.getMediaLink() + " " + AppRun.texts(video.binding.getRoot()));
        assertEquals(List.of("Studio Session", "The band plays live at WAVA"), AppRun.texts(video.binding.videoControlsTop).subList(0, 2));
        // The play button is selected while the video plays and unselected after the pause, so its
        // state follows the player.
        assertTrue(video.binding.videoPlayButton.isSelected());
        video.binding.videoPlayButton.performClick();
        assertFalse(video._mediaPlayer.isPlaying());
        assertFalse(video.binding.videoPlayButton.isSelected());
        video.binding.videoPlayButton.performClick();
        // Five seconds of looper time let the clip run to its end after it resumes, which is why
        // isPlaying and _wasPlaying are both false afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(video._mediaPlayer.isPlaying());
        assertFalse(video._wasPlaying);
        // For this item the previous button is disabled and the next button is enabled.
        assertEquals(List.of(false, true), List.of(video.binding.videoPrevButton.isEnabled(), video.binding.videoNextButton.isEnabled()));

        // a video that can't be had: the error, and the activity ends
        activity.onBackPressed();
        VideoActivity failed = play(activity, "Videos", "Removed Clip");
        // The failed item is recognised by the activity finishing, and the error text is then read
        // from the latest toast.
        AppRun.waitFor(failed::isFinishing);
        assertEquals("Could not start video.", ShadowToast.getTextOfLatestToast());

        // a YouTube item goes to YTPlayerView with its id
        VideoActivity youtube = play(activity, "YouTube", "Morning Show Interview");
        assertEquals(View.VISIBLE, youtube.binding.videoYTPlayer.getVisibility());
        assertEquals("wAvAfM4kT0s", youtube.binding.videoYTPlayer._videoId);
        // The HTML loaded into the player view carries the same id in its player setup, so the id
        // reaches the page as well as the field.
        assertTrue(shadowOf(youtube.binding.videoYTPlayer).getLastLoadDataWithBaseURL().data.contains("videoId:\"wAvAfM4kT0s\""));
        System.out.println("ads " + server._adService._requests);
    }
}
