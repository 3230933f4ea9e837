/*
 * Acts as a car media host against WallabyMediaBrowserService: the service is built by hand, its
 * binder is registered for binding, and a MediaBrowserCompat connects to it and subscribes to
 * nodes. Before each test the server starts, DeviceAudio installs the media service, the download
 * service is created and registered for binding, and the download manager's static instance is
 * cleared. After each test these are torn down in reverse order, with the browser and its service
 * torn down only if they were created. browse stores each node's children in the shared tree map,
 * and later steps read media ids from that map, so a node must be browsed before its ids are
 * taken. The main test downloads one episode in the app, then browses the tree, plays by id, plays
 * a stream with a preroll, and plays from two searches, one that matches and one that does not.
 */
package com.quavaren.wallaby.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.DeviceAudio;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.MediaSessions;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer;

/** Android Auto (a MediaBrowserCompat client) browses WallabyMediaBrowserService and plays from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp",
        shadows = {DeviceAudio.RealTimeAudioTrack.class, MediaSessions.Service.class, MediaSessions.Controller.class})
public class WallabyMediaBrowserServiceTest {
    StandInServer server;
    ServiceController<MediaService> mediaService;
    ServiceController<DownloadService> downloadService;
    ServiceController<WallabyMediaBrowserService> browserService;
    MediaBrowserCompat browser;
    // Filled by the subscription callbacks and read by browse and the tests. As a concurrent map,
    // these puts and reads need no further locking.
    final Map<String, List<MediaItem>> tree = new ConcurrentHashMap<>();

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        mediaService = DeviceAudio.install();
        Application app = RuntimeEnvironment.getApplication();
        downloadService = Robolectric.buildService(DownloadService.class).create();
        // Registers the download service's binder for its intent, so a bindService from the app to
        // DownloadService is answered by this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), downloadService.get().onBind(null));
        // Clears the manager's static instance, so a getInstance call in the test does not return
        // one built in an earlier test.
        DownloadManager.__instance = null;
    }

    @After
    public void stop() {
        // The browser and its service stay null until connectHost runs, hence the checks.
        if (browser != null) {
            browser.disconnect();
        }
        if (browserService != null) {
            browserService.destroy();
        }
        downloadService.destroy();
        mediaService.destroy();
        server.stop();
    }

    /** The car connects: the browser service starts, the car binds it and connects its media browser. */
    MediaBrowserCompat connectHost() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, WallabyMediaBrowserService.class);
        // DeviceAudio leaves the media browser service unbindable for the app's own tests: the car binds it here
        List<?> unbindable = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "unbindableComponents");
        // Removing the component lets the bind below reach the service instead of being refused.
        unbindable.remove(component);
        browserService = Robolectric.buildService(WallabyMediaBrowserService.class).create();
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        // The binder from onBind, called with the browser-service intent, is what
        // MediaBrowserCompat receives when it binds to this component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, browserService.get().onBind(bind));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // connect works asynchronously, so the helper waits until the browser reports that it is
        // connected before returning it.
        AppRun.waitFor(browser::isConnected);
        return browser;
    }

    /** The children of a node as "title [flags]" or "title (download status)" rows, read through a subscription. */
    List<String> browse(String parentId) {
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String id, @NonNull List<MediaItem> children) {
                tree.put(id, children);
            }
        });
        // Entries stay in tree for the whole test, so a repeated browse of an id already present
        // returns the children stored earlier without waiting for a new load.
        DeviceAudio.waitFor(15000, () -> tree.containsKey(parentId));
        List<String> rows = new ArrayList<>();
        for (MediaItem item : tree.get(parentId)) {
            Bundle extras = item.getDescription().getExtras();
            // A row is the title, then " >" if the item is browsable, then the download status in
            // brackets if the extras carry one. For example, "Food Drive Thank You (2)": 2 is
            // MediaDescriptionCompat's downloaded status and 0 its not-downloaded status.
            rows.add(item.getDescription().getTitle() + (item.isBrowsable() ? " >" : "")
                    + (extras != null && extras.containsKey("android.media.extra.DOWNLOAD_STATUS")
                    ? " (" + extras.getLong("android.media.extra.DOWNLOAD_STATUS") + ")" : ""));
        }
        return rows;
    }

    static String mediaId(List<MediaItem> items, int index) {
        return items.get(index).getMediaId();
    }

    static String playing(MediaControllerCompat controller) {
        PlaybackStateCompat state = controller.getPlaybackState();
        MediaMetadataCompat metadata = controller.getMetadata();
        // Reduces the state to "none", to "error " with its message, or to the numeric state, then
        // appends the current metadata's media id, or "null" when there is no metadata. For
        // example, "3 wallaby.stream.28.1" is STATE_PLAYING on that stream.
        return (state == null ? "none" : state.getState() == PlaybackStateCompat.STATE_ERROR ? "error " + state.getErrorMessage() : String.valueOf(state.getState()))
                + " " + (metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
    }

    @Test
    public void carBrowsesTheTreeAndPlaysFromIdAndSearch() throws Exception {
        MainActivity activity = AppRun.launch();
        // an episode downloaded in the app earlier
        AudioRssFeed podcast = (AudioRssFeed) activity._appConfig.getFeaturesOfType(Feature.FeatureType.RSS_FEED).stream()
                .filter(feature -> feature._id == 550).findFirst().get();
        // Only the title and the media link are set, and the link is what the download fetches.
        FeedItem episode = new FeedItem(null, "Food Drive Thank You", null, null, null, null, null, null, null,
                server.baseUrl() + "/podcast/media/ep102.mp3");
        // newDownload queues a start of DownloadService, and the loop below looks for that start
        // among the started services.
        DownloadManager.Download download = DownloadManager.getInstance(activity).newDownload(podcast, episode, null);
        Intent started;
        // The app may have started other services before, so started services are taken in turn
        // until the one for DownloadService is found. The loop relies on that start having been
        // queued.
        do {
            started = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!new ComponentName(activity, DownloadService.class).equals(started.getComponent()));
        // Robolectric records service starts without running them, so the test hands the intent to
        // the created service itself.
        downloadService.get().onStartCommand(started, 0, 1);
        // The download counts as done when the service has no active downloads left, and the file
        // must then hold data.
        DeviceAudio.waitFor(15000, () -> downloadService.get()._activeDownloads.isEmpty());
        assertTrue(new File(download.filePath).length() > 0);

        connectHost();
        String root = browser.getRoot();
        System.out.println("root " + root + ": " + browse(root));
        System.out.println("Live: " + browse("wallaby.menu.stream"));
        System.out.println("Podcasts: " + browse("wallaby.menu.podcast"));
        System.out.println("Podcast: " + browse("wallaby.podcast.550"));
        // This second browse of the root reads the children stored by the first one, printed
        // above.
        assertEquals(List.of("Live >", "Podcasts >"), browse(root));
        assertEquals(List.of("WAVA FM", "WAVA FM Playlist", "WAVA FM Triton", "WAVA FM Local", "WAVA FM Archive", "Main", "Second",
                "Audio Ad", "Video Ad", "Video Link Ad", "Triton Ad", "Ad Manager Video", "Voice Ad", "Ad Server", "No Ad", "WAVA FM Sponsored"),
                browse("wallaby.menu.stream"));
        assertEquals(List.of("Podcast >"), browse("wallaby.menu.podcast"));
        // The episode downloaded above shows status 2 and the others show 0. The second row is the
        // one the search below is expected to play.
        assertEquals(List.of("The Lakeside Band Live (0)", "Winter Concert Recap (0)", "Food Drive Thank You (2)", "New Year Countdown (0)"),
                browse("wallaby.podcast.550"));

        // The controller uses the session token the browser received on connecting, so its
        // commands reach the service's session.
        MediaControllerCompat controller = new MediaControllerCompat(activity, browser.getSessionToken());
        // The first row of the stream node is the item whose media id the wait below expects in
        // the metadata.
        controller.getTransportControls().playFromMediaId(mediaId(tree.get("wallaby.menu.stream"), 0), null);
        DeviceAudio.waitFor(15000, () -> playing(controller).equals("3 wallaby.stream.28.1"));
        System.out.println("play from id: " + playing(controller) + ", stream server got " + server._streamService._requests);

        // a stream with an audio preroll: the ad plays through MediaService first, then the stream
        server._streamService._requests.clear();
        controller.getTransportControls().playFromMediaId("wallaby.stream.600.1", null);
        // the impression goes out through the request queue as the stream starts: either may reach the server first
        DeviceAudio.waitFor(30000, () -> playing(controller).equals("3 wallaby.stream.600.1") && !server._streamService._requests.isEmpty()
                && server._adService._requests.containsAll(List.of("/ads/media/spring-sale.mp3", "/ads/impression/audio")));

        controller.getTransportControls().playFromSearch("winter concert on WAVA FM", new Bundle());
        // Index 1 of the podcast node is Winter Concert Recap, the row the search above should
        // select.
        String winter = mediaId(tree.get("wallaby.podcast.550"), 1);
        DeviceAudio.waitFor(15000, () -> playing(controller).equals("3 " + winter));
        System.out.println("search hit: " + playing(controller) + ", podcast host got " + server._podcastService._requests);
        // That episode was not downloaded, so its audio is fetched from the podcast host, which
        // records the request.
        assertTrue(server._podcastService._requests.stream().anyMatch(request -> request.startsWith("media/ep103.mp3")));

        controller.getTransportControls().playFromSearch("polka hits", new Bundle());
        DeviceAudio.waitFor(15000, () -> playing(controller).startsWith("error"));
        System.out.println("search miss: " + playing(controller));
        // A query that matches nothing leaves the session in STATE_ERROR with this message, which
        // playing reports as "error ...".
        assertEquals("No matching content found. Try asking for WAVA FM.", controller.getPlaybackState().getErrorMessage().toString());
    }

    @Test
    public void refusedConfigWithoutCacheGivesAnEmptyTree() {
        // Clearing the config service's secrets makes the config request fail. With no cached
        // config, the service has nothing to list under the root.
        server._configService._secrets.clear();
        connectHost();
        assertEquals(List.of(), browse(browser.getRoot()));
    }
}
