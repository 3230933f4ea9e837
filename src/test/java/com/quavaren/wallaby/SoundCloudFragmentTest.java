/*
 * Tests the SoundCloud screen of MainActivity against a StandInServer and a MediaService that is
 * created before each test and bound into the application, so that playback taps reach a service
 * instance whose queue and media session the tests can read. showTracks opens the screen from the
 * menu and waits for its list. addFavourite carries the sign-in through a
 * FragmentContainerActivity and feeds that activity's result back to MainActivity. Tests check the
 * list's texts, the requests the server received (as "METHOD path" strings), the token stored
 * under "soundcloudtoken" and the favourites on the server's account. Some tests change the
 * server's data before launch to give an empty playlist or a refused token trade.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import androidx.fragment.app.Fragment;

import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.QueueItem;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The SoundCloud screen lists the playlist's tracks, plays one through MediaService, and adds a favourite. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {MediaSessions.Service.class, MediaSessions.Controller.class})
public class SoundCloudFragmentTest {
    StandInServer server;
    // The service that the screen binds to; tests read its _queueItems, _queueCurrentPosition and
    // _mediaSession directly.
    MediaService service;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // the media service that the screen's AudioManager binds to
        Application app = RuntimeEnvironment.getApplication();
        // The service is created but gets no start command. Its onBind binder is then registered
        // as the answer to any bindService call for MediaService's component.
        service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(new Intent(app, MediaService.class)));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SoundCloudFragment showTracks(MainActivity activity) {
        AppRun.tapMenu(activity, "SoundCloud");
        // AppRun.waitForList returns the list fragment once the list has loaded, and the cast
        // holds because the SoundCloud menu item shows a SoundCloudFragment.
        return (SoundCloudFragment) AppRun.waitForList(activity);
    }

    @Test
    public void listsTracksAndPlaysOne() {
        MainActivity activity = AppRun.launch();
        SoundCloudFragment list = showTracks(activity);
        List<String> texts = AppRun.texts(list.getView());
        // The header sums the playlist as "3 tracks, 1h 42m", and the first row's texts follow it.
        assertEquals(List.of("3 tracks, 1h 42m", "Night Show Mix 47", "1:00:05", "240", "9"), texts.subList(0, 5));
        assertTrue(texts.containsAll(List.of("Morning Show: Best of November", "Studio Session: The Harbor Lights")));

        AppRun.tap(activity, list.getView(), "Studio Session: The Harbor Lights");
        // The stream request for track 6002 shows that the tapped row's track was fetched. The
        // wait for metadata then makes sure the service has taken the queue before it is read.
        AppRun.waitFor(() -> server._soundCloudService._received.contains("GET /soundcloud/tracks/6002/stream"));
        AppRun.waitFor(() -> service._mediaSession.getController().getMetadata() != null);

        // the list is the queue, each item named by its title, from the tapped one
        List<String> queue = new ArrayList<>();
        for (QueueItem item : service._queueItems) {
            queue.add(item._name);
            // The items carry no file URI, because they come from the list and not from local
            // files.
            assertNull(item._fileUri);
            assertTrue(item._mediaId.startsWith("wallaby.soundcloud.10."));
        }
        assertEquals(List.of("Night Show Mix 47", "Morning Show: Best of November", "Studio Session: The Harbor Lights"),
                queue);
        // Position 2 is the tapped track's place in the three-item queue, which keeps the list's
        // order.
        assertEquals(2, service._queueCurrentPosition);
        assertEquals("Studio Session: The Harbor Lights", service._mediaSession.getController().getMetadata()
                .getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertTrue(AppRun.texts(list.getView()).contains("Studio Session: The Harbor Lights"));
        AppRun.assertHigh(list._title, list._time, list.mList);
    }

    /** Taps the track's favourites and signs in on the page it opens, as the stand-in's page does at once. */
    static ShadowActivity addFavourite(MainActivity activity, SoundCloudFragment list, String favourites) throws Exception {
        // Taps the row view with the given text; that tap opens the sign-in page as an activity
        // for a result.
        AppRun.tap(activity, list.getView(), favourites);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        String page = signIn.intent.getBundleExtra("com.quavaren.wallaby.fragmentArgs").getString(WebLinkFragment.ARG_URL);
        // Redirects are not followed, so the page's Location header can be passed to the
        // WebLinkFragment as a URL its web view would load.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        FragmentContainerActivity container = Robolectric.buildActivity(FragmentContainerActivity.class, signIn.intent)
                .setup().get();
        for (Fragment fragment : container.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebLinkFragment) {
                ((WebLinkFragment) fragment).overrideUrlLoading(connection.getHeaderField("Location"));
            }
        }
        ShadowActivity result = shadowOf(container);
        // Delivers the container's result code and intent to MainActivity as the answer to the
        // sign-in request it started.
        shadowOf(activity).receiveResult(signIn.intent, result.getResultCode(), result.getResultIntent());
        return result;
    }

    @Test
    public void addsFavouriteAfterSignIn() throws Exception {
        MainActivity activity = AppRun.launch();
        SoundCloudFragment list = showTracks(activity);
        ShadowActivity signIn = addFavourite(activity, list, "21");
        assertEquals(Activity.RESULT_OK, signIn.getResultCode());
        // The PUT for track 6002 shows that the favourite waiting for sign-in was sent once the
        // token was in hand.
        AppRun.waitFor(() -> server._soundCloudService._received.contains("PUT /soundcloud/me/favorites/6002"));

        // After the sign-in, the server's account holds that track alone, and the stored token
        // JSON keeps a refresh_token.
        assertEquals("[\"6002\"]", server._soundCloudService._soundCloud.getAsJsonObject("account")
                .get("favorites").toString());
        assertTrue(activity.getSharedPreferences("soundcloudtoken", 0).getString("soundcloudtoken", "")
                .contains("\"refresh_token\""));
    }

    @Test
    public void refusedTokenAddsNoFavourite() throws Exception {
        // Changes the server's record for the app's client id, so the token request that follows
        // sign-in no longer matches it.
        server._soundCloudService._soundCloud.getAsJsonObject("clients").addProperty("wava-soundcloud-client", "other");
        MainActivity activity = AppRun.launch();
        SoundCloudFragment list = showTracks(activity);
        addFavourite(activity, list, "21");
        // the code's trade refused: the track waiting for the sign-in is dropped, no token kept, no favourite
        AppRun.waitFor(() -> server._soundCloudService._received.contains("POST /soundcloud/oauth2/token")
                && list._sharingTrack == null);
        // Not even an empty token is stored: the key is absent.
        assertFalse(activity.getSharedPreferences("soundcloudtoken", 0).contains("soundcloudtoken"));
        assertEquals("[]", server._soundCloudService._soundCloud.getAsJsonObject("account").get("favorites").toString());
    }

    @Test
    public void expiredTokenIsRefreshedForTheFavourite() {
        MainActivity activity = AppRun.launch();
        // Builds the refresh token the server will accept by hashing the same three values that
        // SoundCloudService.hash takes. An expires_at of 1 leaves the stored token expired, so the
        // tap has to refresh it first.
        String refresh = standin.SoundCloudService.hash("refresh", "wava-soundcloud-client", "wavalistener");
        activity.getSharedPreferences("soundcloudtoken", 0).edit().putString("soundcloudtoken",
                "{\"access_token\": \"old\", \"refresh_token\": \"" + refresh + "\", \"expires_at\": 1, \"scope\": \"*\"}")
                .commit();
        SoundCloudFragment list = showTracks(activity);
        AppRun.tap(activity, list.getView(), "33");
        AppRun.waitFor(() -> server._soundCloudService._received.contains("PUT /soundcloud/me/favorites/6001"));

        // No sign-in activity was started, and the token POST shows that the refresh went to the
        // server.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(server._soundCloudService._received.contains("POST /soundcloud/oauth2/token"));
    }

    @Test
    public void tokenWithoutRefreshTokenAsksForSignInAgain() {
        MainActivity activity = AppRun.launch();
        // The token is expired and has no refresh token to trade, so tapping a favourite starts
        // the sign-in again.
        activity.getSharedPreferences("soundcloudtoken", 0).edit().putString("soundcloudtoken",
                "{\"access_token\": \"old\", \"refresh_token\": null, \"expires_at\": 1, \"scope\": \"*\"}").commit();
        SoundCloudFragment list = showTracks(activity);
        AppRun.tap(activity, list.getView(), "33");
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void emptyPlaylistShowsEmptyText() {
        // An empty array for the "wavafm" playlist leaves only the header, reading "0 tracks, 0m",
        // and the feed's empty text.
        server._soundCloudService._soundCloud.getAsJsonObject("playlists").add("wavafm", new com.google.gson.JsonArray());
        MainActivity activity = AppRun.launch();
        SoundCloudFragment list = showTracks(activity);
        assertEquals(List.of("0 tracks, 0m", activity.getString(R.string.feature_feed_empty)),
                AppRun.texts(list.getView()));
    }
}
