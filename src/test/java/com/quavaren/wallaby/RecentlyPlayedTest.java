/*
 * Checks the recently played list against what the server's stream aired. The first test plays a
 * stream until the song manager has recorded an ad and a song, stops, opens Recently Played and
 * compares its rows with the station playlist read backwards from the newest row, then checks the
 * ad row's banner and the favorite and share buttons of the top song. The second opens Triton
 * History and compares its rows with the last aired songs, ads removed. Each test gets a fresh
 * StandInServer and media service from start and releases them in stop.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.radio.station.WAVA.FM.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.StreamService;

/** Recently played lists what played, and Triton's history, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp",
        shadows = {DeviceAudio.RealTimeAudioTrack.class, MediaSessions.Service.class, MediaSessions.Controller.class})
public class RecentlyPlayedTest {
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

    // Flattens every play list the song manager holds, in the map's iteration order; callers only
    // count items, test the first one and look for an ad anywhere.
    static List<PlaylistItem> played(MainActivity activity) {
        List<PlaylistItem> items = new ArrayList<>();
        for (List<PlaylistItem> list : SongManager.getInstance(activity)._mediaSongManager._playLists.values()) {
            items.addAll(list);
        }
        return items;
    }

    /** The rows of the list: a song's "artist / title", or "ad" for an ad row. */
    static List<String> rows(RecentlyPlayedFragment fragment) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fragment._adapter.getCount(); i++) {
            PlaylistItem item = fragment._adapter.getItem(i);
            // Any item that is not a Song shows as "ad", so every non-song row counts as an ad
            // row.
            rows.add(item instanceof Song ? ((Song) item)._artistName + " / " + ((Song) item)._title : "ad");
        }
        return rows;
    }

    /** The station's entries as rows, newest first, from the entry of the newest row on: what the list should show. */
    static List<String> aired(StandInServer server, String newest, int count) {
        // One row per playlist entry, "ad" where the entry has a break.
        List<StreamService.Entry> playlist = server._streamService._stations.get("wava")._playlist;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            rows.add(playlist.get(i)._break != null ? "ad" : playlist.get(i)._artist + " / " + playlist.get(i)._title);
        }
        List<String> expected = new ArrayList<>();
        // Walks backwards, wrapping from index 0 to the last index; e.g. with 5 rows, newest at
        // index 1 and count 3, it takes indexes 1, 0 and 4.
        for (int i = rows.indexOf(newest); expected.size() < count; i = (i + rows.size() - 1) % rows.size()) {
            expected.add(rows.get(i));
        }
        return expected;
    }

    @Test
    public void recentlyPlayedListsSongsAndAdsNewestFirstWithFavoriteAndShare() {
        // a person taps the screen: touch mode, where a list selects no row (and so none of its buttons)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity activity = AppRun.launch();
        AudioPlayerFragment player = AudioPlayerTest.openPlayer(activity);
        AudioPlayerTest.selectStream(activity, player, "WAVA FM Triton");
        player._playButton.performClick();
        // through an ad break and the song after it
        DeviceAudio.waitFor(40000, () -> {
            List<PlaylistItem> items = played(activity);
            return items.size() >= 4 && items.get(0) instanceof Song && items.stream().anyMatch(item -> item instanceof DfpAd);
        });
        // The second tap stops play, so no new items arrive while the list is compared.
        player._playButton.performClick();
        DeviceAudio.waitFor(5000, () -> !player._playButton.isSelected());

        AppRun.tapMenu(activity, "Recently Played");
        RecentlyPlayedFragment list = (RecentlyPlayedFragment) LaunchTest.content(activity);
        AppRun.idle();
        List<String> rows = rows(list);
        System.out.println("recently played: " + rows + " " + list._adapter.getItem(rows.indexOf("ad")));
        // Matching the aired entries counted back from the top row checks both the newest-first
        // order and that ads sit where breaks aired.
        assertEquals(aired(server, rows.get(0), rows.size()), rows);
        ListView listView = list.getListView();
        for (int i = 0; i < listView.getChildCount(); i++) {
            System.out.println("row " + i + ": " + AppRun.texts(listView.getChildAt(i)));
        }
        // scrolled to the ad row (selecting it would select its buttons too)
        while (rows.indexOf("ad") > listView.getLastVisiblePosition()) {
            listView.scrollListBy(listView.getChildAt(0).getHeight());
            AppRun.idle();
        }
        // Child index is the adapter position minus the first visible position.
        View adRow = listView.getChildAt(rows.indexOf("ad") - listView.getFirstVisiblePosition());
        assertEquals("the ad row shows its banner", View.VISIBLE,
                adRow.findViewById(R.id.recentlyPlayedDfpEmbededAdContainer).getVisibility());

        // Scrolls back to the top so child 0 is the song at adapter position 0.
        listView.scrollListBy(-10000);
        AppRun.idle();
        View songRow = listView.getChildAt(0);
        Song song = (Song) list._adapter.getItem(0);
        songRow.findViewById(R.id.recentlyPlayedItemFavoriteButton).performClick();
        AppRun.idle();
        // The favorite is both stored by SongManager and shown as the button's selected state.
        assertTrue(SongManager.getInstance(activity)._favorites.contains(song));
        assertTrue(songRow.findViewById(R.id.recentlyPlayedItemFavoriteButton).isSelected());

        songRow.findViewById(R.id.recentlyPlayedItemShareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser; the shared text is EXTRA_TEXT of the intent the
        // chooser wraps.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        System.out.println("shared: " + shared);
        assertEquals("Listening to " + song._title + " by " + song._artistName + " on WAVA FM Triton"
                + " market://details?id=com.radio.station.WAVA.FM (shared from WAVA FM)", shared);
    }

    @Test
    public void tritonHistoryShowsTheMountsLastTracks() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Triton History");
        RecentlyPlayedFragment list = (RecentlyPlayedFragment) LaunchTest.content(activity);
        // The history comes from the server, so the wait ends once the adapter has any rows.
        DeviceAudio.waitFor(5000, () -> list._adapter.getCount() > 0);
        List<String> rows = rows(list);
        System.out.println("triton history: " + rows);
        // History shows no ads: 14 aired rows are taken from the newest, the ads dropped, and the
        // first 10 compared, so 14 leaves room for the breaks removed and the list must show
        // exactly ten songs.
        List<String> expected = aired(server, rows.get(0), 14);
        expected.removeIf("ad"::equals);
        assertEquals(expected.subList(0, 10), rows);
    }
}
