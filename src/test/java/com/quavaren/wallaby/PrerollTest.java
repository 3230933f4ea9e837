/*
 * Runs the whole app under Robolectric against a StandInServer: each test launches MainActivity,
 * opens a feature from the menu and checks what the player shows and what the server received.
 * eachPrerollPlaysBeforeItsStream selects streams one at a time, plays each through play, finishes
 * each preroll by answering its dialog or running the started video activity, and then compares
 * the request logs of the server's ad and stream services. The other two tests check that ad-unit
 * banners load in the sponsor feature, in the player and in the recently played list. start
 * creates the server and media service for each test; stop destroys the service before stopping
 * the server.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.util.AudioManager;
import com.talvetix.activity.VideoPlayerActivity;

import com.quavaren.media.service.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The preroll that a stream's config asks for plays from the app's start, then the stream. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp",
        shadows = {DeviceAudio.RealTimeAudioTrack.class, MediaSessions.Service.class, MediaSessions.Controller.class})
public class PrerollTest {
    // Both are created in start for every test and released in stop.
    StandInServer server;
    ServiceController<MediaService> mediaService;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        mediaService = DeviceAudio.install();
    }

    @After
    public void stop() {
        mediaService.destroy();
        server.stop();
    }

    // Taps the first child of _button2Container, then looks up the dialog tagged "list" and taps
    // the stream by its text; the idle between lets that dialog exist before it is looked up.
    static AudioPlayerFragment openPlayer(MainActivity activity, String stream) {
        AppRun.tapMenu(activity, "Preroll Radio");
        AudioPlayerFragment player = (AudioPlayerFragment) LaunchTest.content(activity);
        player._button2Container.getChildAt(0).performClick();
        AppRun.idle();
        DialogFragment list = (DialogFragment) player.getChildFragmentManager().findFragmentByTag("list");
        AppRun.tap(activity, list.getDialog().getWindow().getDecorView(), stream);
        return player;
    }

    // Copies the request log so the caller holds a snapshot that later requests do not change.
    List<String> streamRequests() {
        return new ArrayList<>(server._streamService._requests);
    }

    List<String> adRequests() {
        return new ArrayList<>(server._adService._requests);
    }

    /** Whether the player's media service has the stream of that name as its item (not its preroll). */
    static boolean streaming(AudioPlayerFragment player, String name) {
        // The media id check is what tells the stream apart from its preroll; the name alone only
        // says which stream is selected.
        return name.equals(player._currentStream._name)
                && AudioManager.mediaIdForStream(player._feature, player._currentStream).equals(player.audioManager.mediaId);
    }

    /** Plays the stream, its preroll done by the step, until the stream plays; then stops it. */
    void play(AudioPlayerFragment player, String stream, Runnable preroll) {
        player._playButton.performClick();
        AppRun.idle();
        // With a preroll step the stream must not be playing yet; with null no preroll is
        // expected, and this check passes whatever plays.
        assertFalse(stream + " before its preroll", streaming(player, stream) && preroll != null);
        if (preroll != null) {
            preroll.run();
        }
        // Waits (limit 10000) for the stream itself to be the media item, then stops it and waits
        // until both the audio manager and the play button show stopped, so the next stream starts
        // from idle.
        DeviceAudio.waitFor(10000, () -> streaming(player, stream));
        player.audioManager.stop();
        DeviceAudio.waitFor(5000, () -> !player.audioManager.isPlaying() && !player._playButton.isSelected());
    }

    /** The video preroll that the player started plays in VideoPlayerActivity (tapping its button, if named); gives its link and texts. */
    static String playVideo(MainActivity activity, String button) {
        // Takes the activity the player started for a result, builds it from that same intent, and
        // reads its data URI and texts before any tap.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, started.intent).setup().get();
        String shown = started.intent.getData() + " " + AppRun.texts(video.getWindow().getDecorView());
        if (button != null) {
            AppRun.tap(video, video.getWindow().getDecorView(), button);
        }
        // After the video activity finishes, its result code is delivered back to MainActivity as
        // it would be on a device, and also ends the returned string; e.g. "... [] -1" is a video
        // with no texts that ended with RESULT_OK (-1).
        DeviceAudio.waitFor(10000, video::isFinishing);
        shadowOf(activity).receiveResult(started.intent, shadowOf(video).getResultCode(), null);
        return shown + " " + shadowOf(video).getResultCode();
    }

    @Test
    public void eachPrerollPlaysBeforeItsStream() {
        // Installed before launch, as the video prerolls in this test play through
        // VideoPlayerActivity.
        DeviceVideo.install();
        MainActivity activity = AppRun.launch();
        AudioPlayerFragment player = openPlayer(activity, "Audio Ad");

        // audio, with its warning: the dialog is answered, the preroll ends, the stream plays
        play(player, "Audio Ad", () -> {
            // The audio preroll with its warning shows a dialog tagged "preroll"; the wait lets it
            // appear before its texts are read.
            DeviceAudio.waitFor(5000, () -> player.getChildFragmentManager().findFragmentByTag("preroll") != null);
            View dialog = ((DialogFragment) player.getChildFragmentManager().findFragmentByTag("preroll")).getDialog().getWindow().getDecorView();
            assertEquals(List.of("The Spring Sale is on at WAVA FM", "OK"), AppRun.texts(dialog));
            AppRun.tap(activity, dialog, "OK");
        });
        // Ad requests arrive asynchronously, so the wait for two entries precedes the exact
        // comparison: the preroll's media file, then its impression.
        DeviceAudio.waitFor(5000, () -> adRequests().size() >= 2);
        assertEquals(List.of("/ads/media/spring-sale.mp3", "/ads/impression/audio"), adRequests());
        assertEquals(List.of("/stream/wava-32.mp3"), streamRequests());

        // a video; a Triton interstitial from the station's ad server; an ad-manager video from its VAST tag; a voice ad;
        // an audio file that the ad server names; none
        player.selectStream(1);
        play(player, "Video Ad", () -> assertEquals(server.baseUrl() + "/ads/media/promo.mp4 [] -1", playVideo(activity, null)));
        player.selectStream(3);
        // This preroll opens no video activity; its step only waits for a request under
        // /ads/triton/.
        play(player, "Triton Ad", () -> DeviceAudio.waitFor(5000, () -> adRequests().stream().anyMatch(r -> r.startsWith("/ads/triton/"))));
        player.selectStream(4);
        play(player, "Ad Manager Video", () -> assertEquals(server.baseUrl() + "/ads/vast/wava-preroll [] -1", playVideo(activity, null)));
        player.selectStream(5);
        // the voice ad, loaded with the stream's selection, shows at once and the stream follows
        play(player, "Voice Ad", null);
        assertEquals(1, player.pelrorioUtil.adman._shown);
        player.selectStream(6);
        // An empty step rather than null, so play's check that the stream has not started before
        // its preroll still applies, but nothing needs answering.
        play(player, "Ad Server", () -> {});
        player.selectStream(7);
        play(player, "No Ad", null);
        // The whole log in order: each video file is fetched with its impression, the VAST tag is
        // followed by the media it names, and the ad server's response names an audio file with
        // its own impression; "No Ad" adds nothing.
        assertEquals(List.of("/ads/media/spring-sale.mp3", "/ads/impression/audio", "/ads/media/promo.mp4", "/ads/impression/video",
                "/ads/triton/ondemand/ars?type=preroll&at=video&stid=WAVA-TAP", "/ads/vast/wava-preroll", "/ads/media/promo.mp4",
                "/ads/server/morning", "/ads/media/spring-sale.mp3", "/ads/impression/morning"), adRequests());

        // a video with a link: its button opens the link in the app, and the stream plays
        int streams = streamRequests().size();
        player.selectStream(2);
        player._playButton.performClick();
        AppRun.idle();
        // With the named button tapped, the result code is 1 rather than -1.
        assertEquals(server.baseUrl() + "/ads/media/tour.mp4 [See the Tour] 1", playVideo(activity, "See the Tour"));
        DeviceAudio.waitFor(5000, () -> streamRequests().size() > streams);
        assertEquals(WebLinkFragment.class, LaunchTest.content(activity).getClass());
        System.out.println("ads " + adRequests() + " streams " + streamRequests());
    }

    @Test
    public void sponsorFeatureLoadsItsAdManagerBanner() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Sponsor");
        BannerAdFragment banner = (BannerAdFragment) LaunchTest.content(activity);
        // One-element array so the anonymous listener can set it; the wrapper still calls the
        // fragment's own listener so the fragment reacts to the load as before.
        boolean[] loaded = {false};
        com.google.android.gms.ads.AdListener listener = banner._adView._adListener;
        banner._adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            public void onAdLoaded() {
                loaded[0] = true;
                listener.onAdLoaded();
            }
        });
        banner.loadAd();
        DeviceAudio.waitFor(5000, () -> loaded[0]);
        // The ad unit and first size come from the sponsor feature's config.
        assertEquals("/6499/wava/sponsor", banner._adView._adUnitId);
        assertEquals(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE, banner._adView._adSizes[0]);
        assertEquals(View.VISIBLE, banner._container.getVisibility());
    }

    @Test
    public void playerAndRecentlyPlayedLoadTheirBanners() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Sponsored Radio");
        AudioPlayerFragment player = (AudioPlayerFragment) LaunchTest.content(activity);
        player._playButton.performClick();
        // the stream's cue points: an ad break for the Triton sync banner, one naming its ad-manager banner
        DeviceAudio.waitFor(20000, () -> player._bannerEmbedAdView.getVisibility() == View.VISIBLE);
        DeviceAudio.waitFor(20000, () -> player._dfpAdViewContainer.getVisibility() == View.VISIBLE);
        assertEquals("/6499/wava/summer", player._dfpAdView._adUnitId);
        assertEquals(com.google.android.gms.ads.AdSize.BANNER, player._dfpAdView._adSizes[0]);
        player.audioManager.stop();
        DeviceAudio.waitFor(5000, () -> !player._playButton.isSelected());

        AppRun.tapMenu(activity, "Recently Played");
        RecentlyPlayedFragment list = (RecentlyPlayedFragment) LaunchTest.content(activity);
        AppRun.idle();
        android.widget.ListView rows = list.getListView();
        View adRow = null;
        // Only laid-out children are scanned, each mapped to its adapter position by adding the
        // first visible position; the last ad row found wins.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (list._adapter.getItem(rows.getFirstVisiblePosition() + i) instanceof com.quavaren.media.DfpAd) {
                adRow = rows.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, adRow.findViewById(com.radio.station.WAVA.FM.R.id.recentlyPlayedDfpEmbededAdContainer).getVisibility());
    }
}
