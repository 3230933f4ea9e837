/*
 * Robolectric tests of the live audio player: each test launches the app, opens Listen Live, picks
 * a stream through the player's list dialog and plays it from a StandInServer whose stations
 * stream in real time. DeviceAudio supplies the MP3 decoder, a real-time AudioTrack and the bound
 * MediaService. Its waitFor advances the main looper along with the wall clock until a condition
 * holds, so every check of song text, album art or notification is polled rather than read once.
 * The helpers compare what the player shows with what the server had on air, and with the requests
 * its stream service received, in order. start installs the device audio after the server starts,
 * and stop destroys the MediaService before stopping the server.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** The live audio player plays the configured streams from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp",
        shadows = {DeviceAudio.RealTimeAudioTrack.class, MediaSessions.Service.class, MediaSessions.Controller.class})
public class AudioPlayerTest {
    StandInServer server;
    // The MediaService controller from DeviceAudio.install; stop destroys it after each test, so
    // the next test starts with a new service.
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

    static AudioPlayerFragment openPlayer(MainActivity activity) {
        AppRun.tapMenu(activity, "Listen Live");
        return (AudioPlayerFragment) LaunchTest.content(activity);
    }

    static String shown(AudioPlayerFragment player) {
        return player._displayTextView.getText().toString();
    }

    /**
     * What the stand-in had on air lately, "Artist - Title" or the ad break's StreamTitle: the player hears the stream
     * a few seconds late (the burst on connecting, the buffer).
     */
    static List<String> onAir(StandInServer server) {
        List<String> titles = new ArrayList<>();
        // Samples what the station had on air from now back to 4000 ms in 500 ms steps, nine
        // instants in all, and keeps each distinct title once in first-seen order, so a song that
        // ended up to four seconds ago still counts as on air.
        for (long late = 0; late <= 4000; late += 500) {
            String title = server._streamService._stations.get("wava").onAir(System.currentTimeMillis() - late)._entry.streamTitle();
            if (!titles.contains(title)) {
                titles.add(title);
            }
        }
        return titles;
    }

    /** Waits until the player plays (no longer buffering) and shows a song of the stream, then gives it. */
    static String waitForSong(AudioPlayerFragment player) {
        // Needs a song object, a hidden buffering indicator and an "Artist - Title" text all at
        // once, and fails with waitFor's AssertionError after 15 seconds.
        DeviceAudio.waitFor(15000, () -> player._lastSong != null && !player._progress.isShown() && shown(player).contains(" - "));
        return shown(player);
    }

    /** The album art shown: its size and the color at its middle, or null when there is none. */
    static String art(AudioPlayerFragment player) {
        Drawable drawable = player._image.getDrawable();
        // Only a BitmapDrawable yields a bitmap; any other drawable, or none, counts as no art and
        // returns null.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // The middle pixel's alpha is masked off before printing, so a pixel 0xff3a86c8 in a
        // 600x600 bitmap gives "600x600 #3a86c8". toHexString drops leading zeros, and callers
        // match the color with endsWith.
        return bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight() + " #"
                + Integer.toHexString(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff);
    }

    /** The color the album-art stand-in gives the song's artwork, "#ffffff" for songs it doesn't know. */
    static String artColor(StandInServer server, String song) {
        // Reads the server's albumart/tracks.json, an array of objects with artistName, trackName
        // and color, and matches "artistName - trackName" exactly against the song. The first
        // match's color is returned with a "#" prefix; an unmatched song falls through to the
        // return below.
        for (com.google.gson.JsonElement track : JsonParser.parseString(readQuietly(server, "albumart/tracks.json")).getAsJsonArray()) {
            JsonObject t = track.getAsJsonObject();
            if (song.equals(t.get("artistName").getAsString() + " - " + t.get("trackName").getAsString())) {
                return "#" + t.get("color").getAsString();
            }
        }
        return "#fb8500"; // the station's image
    }

    static String readQuietly(StandInServer server, String path) {
        // Turns the checked IOException into an unchecked IllegalStateException so that artColor
        // can be called inside waitFor's lambdas.
        try {
            return server.readData(path);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The media notification: title / text [actions]. */
    static String notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Reads the notification posted with id 2 from the shadow NotificationManager and formats
        // its title, its text and its action titles in order.
        Notification notification = shadowOf(manager).getNotification(2);
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            actions.add(action.title.toString());
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + actions;
    }

    static void tapNotification(String action) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification.Action a : shadowOf(manager).getNotification(2).actions) {
            // contentEquals compares the String with the action's CharSequence title by content;
            // the first matching action's PendingIntent is sent, as a tap on it would be.
            if (action.contentEquals(a.title)) {
                a.actionIntent.send();
                return;
            }
        }
        throw new AssertionError("no " + action + " in the notification");
    }

    static void selectStream(MainActivity activity, AudioPlayerFragment player, String name) {
        // the feature's select-stream button, in the second button place when the play button is centered
        player._button2Container.getChildAt(0).performClick();
        // Idling lets the stream list dialog be added under the tag "list" before it is looked up.
        AppRun.idle();
        DialogFragment list = (DialogFragment) player.getChildFragmentManager().findFragmentByTag("list");
        AppRun.tap(activity, list.getDialog().getWindow().getDecorView(), name);
    }

    static List<String> received(StandInServer server) {
        // A copy, so the returned list is a snapshot that later requests do not change; play
        // relies on this for its subList.
        return new ArrayList<>(server._streamService._requests);
    }

    @Test
    public void listenLivePlaysSongsWithArtNotificationAndControls() throws Exception {
        MainActivity activity = AppRun.launch();
        AudioPlayerFragment player = openPlayer(activity);
        assertEquals("Tap play for WAVA FM", shown(player));

        player._playButton.performClick();
        AppRun.idle();
        // Right after the click, the buffering indicator shows before any audio arrives.
        assertTrue(player._progress.isShown()); // buffering
        AppRun.assertHigh(player._button2Container);
        List<String> songs = new ArrayList<>();
        // Collects three distinct songs within 40 seconds, and each new text must be on air and
        // get its artwork before the loop goes on. Splitting on " - " gives the artist and then
        // the title, while the notification puts the title first: "June Harlow - Slow Tide"
        // expects "Slow Tide / June Harlow [Pause]".
        DeviceAudio.waitFor(40000, () -> {
            String text = shown(player);
            if (text.contains(" - ") && !songs.contains(text)) {
                songs.add(text);
                assertTrue("the song on air", onAir(server).contains(text));
                DeviceAudio.waitFor(5000, () -> art(player) != null && art(player).endsWith(artColor(server, text)));
                System.out.println("now playing: " + text + ", art " + art(player) + "; notification " + notification());
                String[] parts = text.split(" - ");
                assertEquals(parts[1] + " / " + parts[0] + " [Pause]", notification());
            }
            return songs.size() >= 3;
        });
        // All three songs came over a single connection to the -32 stream.
        assertEquals(Collections.singletonList("/stream/wava-32.mp3"), received(server));

        // Pausing from the notification brings back the idle text and turns the action into Play.
        tapNotification("Pause");
        DeviceAudio.waitFor(5000, () -> shown(player).equals("Tap play for WAVA FM"));
        assertTrue(notification().endsWith("[Play]"));
        // Playing again makes a second request to the same URL.
        tapNotification("Play");
        System.out.println("played again: " + waitForSong(player));

        selectStream(activity, player, "WAVA FM Playlist");
        String song = waitForSong(player);
        System.out.println("second stream: " + song + "; notification " + notification());
        // Selecting the playlist fetches the .m3u file and then the stream it names.
        assertEquals(List.of("/stream/wava-32.mp3", "/stream/wava-32.mp3", "/stream/wava.m3u", "/stream/wava-32.mp3"),
                received(server));

        // A click while playing stops playback, and the idle text now names the selected playlist
        // stream.
        player._playButton.performClick();
        DeviceAudio.waitFor(5000, () -> shown(player).equals("Tap play for the playlist"));
        assertFalse(player._playButton.isSelected());
    }

    @Test
    public void tritonStationPlaysItsMountWithCuePoints() {
        MainActivity activity = AppRun.launch();
        AudioPlayerFragment player = openPlayer(activity);
        selectStream(activity, player, "WAVA FM Triton");
        assertEquals("Tap play for Triton", shown(player));

        player._playButton.performClick();
        String song = waitForSong(player);
        DeviceAudio.waitFor(5000, () -> art(player) != null && art(player).endsWith(artColor(server, song)));
        System.out.println("triton: " + song + ", art " + art(player) + "; notification " + notification() + "; received " + received(server));
        assertTrue(onAir(server).contains(song));
        // the stream server's mount, with the targeting parameters and no placeholder dist
        assertEquals(1, received(server).size());
        // The path and query arrive as one string, so startsWith checks the mount and contains
        // checks each parameter, whatever their order.
        String request = received(server).get(0);
        assertTrue(request, request.startsWith("/stream/WAVAFMAAC.mp3?") && request.contains("store-id=com.radio.station.WAVA.FM"));
        assertFalse(request, request.contains("dist="));
    }

    @Test
    public void deadStreamEndsStoppedWithTheError() {
        MainActivity activity = AppRun.launch();
        AudioPlayerFragment player = openPlayer(activity);
        selectStream(activity, player, "WAVA FM Archive");

        player._playButton.performClick();
        // Waits for the MediaService to put an "error" extra in the playback state; the idle after
        // it lets the fragment handle that state before its text is read.
        DeviceAudio.waitFor(10000, () -> player.audioManager.playbackState != null
                && player.audioManager.playbackState.getExtras() != null
                && player.audioManager.playbackState.getExtras().containsKey("error"));
        AppRun.idle();
        // The error arrives as a Parcelable MediaServiceError whose message starts with "Source
        // Error:" followed by the failing stream's URL.
        MediaServiceError error = player.audioManager.playbackState.getExtras().getParcelable("error");
        System.out.println("dead stream: " + shown(player) + "; error " + error + "; notification " + notification());
        // The stream's own error text is shown, the play button is off and the notification offers
        // Play again.
        assertEquals("The archive is off the air", shown(player));
        assertFalse(player._playButton.isSelected());
        assertTrue(error.message, error.message.startsWith("Source Error: http://127.0.0.1:8380/stream/archive-1999.mp3"));
        assertTrue(notification().endsWith("[Play]"));
    }

    @Test
    public void tuneGenieGivesTheSongsInfoLinkAndArtwork() {
        MainActivity activity = AppRun.launch();
        AudioPlayerFragment player = openPlayer(activity);
        selectStream(activity, player, "WAVA FM TuneGenie");
        player._playButton.performClick();
        // the album-art lookup doesn't know Slow Tide: its artwork comes from TuneGenie's track details
        DeviceAudio.waitFor(45000, () -> shown(player).equals("June Harlow - Slow Tide") && String.valueOf(art(player)).endsWith("#3a86c8"));
        List<String> asked = server._tuneGenieService._requests;
        System.out.println("tunegenie: " + shown(player) + ", info " + player._lastSong._infoLink + ", art " + art(player)
                + "; received " + asked + " " + received(server));
        // The info link is built from the song's slugs under the TuneGenie path: june-harlow for
        // the artist and slow-tide for the title.
        assertEquals(server.baseUrl() + "/tunegenie/wava/mx/june-harlow/_/slow-tide/", player._lastSong._infoLink);
        // The track lookup uses the same slugs, with sslg set to the title's slug and aslg to the
        // artist's.
        assertTrue(asked.toString(), asked.contains("/tunegenie/v1/music/track/?apiid=wava-app&b=wava&sslg=slow-tide&aslg=june-harlow"));
        // TuneGenie data leaves the stream unchanged: a single request for the -32 file.
        assertEquals(List.of("/stream/wava-32.mp3"), received(server));
    }

    /** Plays the selected stream and stops it, giving the requests it made to the stream server. */
    static List<String> play(AudioPlayerFragment player, StandInServer server) {
        return play(player, server, () -> {});
    }

    /**
     * Selects a stream and plays it (a selection after the first one starts playing by itself), then stops it, giving
     * the requests it made to the stream server.
     */
    static List<String> selectAndPlay(MainActivity activity, AudioPlayerFragment player, StandInServer server, String name) {
        return play(player, server, () -> selectStream(activity, player, name));
    }

    static List<String> play(AudioPlayerFragment player, StandInServer server, Runnable select) {
        // Requests are counted before select runs, so only the requests made by this play are
        // returned.
        int before = server._streamService._requests.size();
        select.run();
        // A selection after the first one starts playing by itself, so play is clicked only when
        // the button is not already selected; a click then would stop it instead.
        if (!player._playButton.isSelected()) {
            player._playButton.performClick();
        }
        waitForSong(player);
        // The same button stops playback, and waiting until it is deselected makes the next play
        // start from stopped.
        player._playButton.performClick();
        DeviceAudio.waitFor(5000, () -> !player._playButton.isSelected());
        List<String> requests = received(server);
        // subList is a view of the copy made by received, so later requests leave it unchanged.
        return requests.subList(before, requests.size());
    }

    static void setQuality(String quality) {
        // commit writes synchronously, so the next play already reads the new quality.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("com.quavaren.wallaby.STREAM_QUALITY", quality).commit();
    }

    static void setNetwork(int type) {
        // Replaces Robolectric's active network with a connected one of the given type, which the
        // DEFAULT quality follows.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void streamUrlFollowsQualityNetworkLocationAndPlaylistFiles() {
        MainActivity activity = AppRun.launch();
        AudioPlayerFragment player = openPlayer(activity);

        // quality: the low bandwidth URL on a mobile network or when chosen, the high one on wifi or when chosen
        assertEquals(List.of("/stream/wava-32.mp3"), play(player, server));
        // HIGH overrides the network: the default network gave the -32 file under DEFAULT.
        setQuality("HIGH");
        assertEquals(List.of("/stream/wava-128.mp3"), play(player, server));
        // On wifi, DEFAULT picks the -128 file, and LOW still forces the -32 one.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setQuality("DEFAULT");
        assertEquals(List.of("/stream/wava-128.mp3"), play(player, server));
        setQuality("LOW");
        assertEquals(List.of("/stream/wava-32.mp3"), play(player, server));

        // playlist files: the stream they name plays
        assertEquals(List.of("/stream/wava.m3u", "/stream/wava-32.mp3"), selectAndPlay(activity, player, server, "WAVA FM Playlist"));
        // The playlist file itself follows the quality, .m3u for LOW and .pls for HIGH, and each
        // is followed by the matching stream.
        setQuality("HIGH");
        assertEquals(List.of("/stream/wava.pls", "/stream/wava-128.mp3"), play(player, server));

        // location: the device's fix goes to the stream that asks for it only
        FeedsTest.grantLocation(38.8895, -77.0353);
        // The location is granted before the stream that uses it is selected, and its URL gets lat
        // and lon; WAVA FM, selected next, plays without them, still at HIGH on wifi.
        assertEquals(List.of("/stream/wava-128.mp3?lat=38.8895&lon=-77.0353"), selectAndPlay(activity, player, server, "WAVA FM Local"));
        assertEquals(List.of("/stream/wava-128.mp3"), selectAndPlay(activity, player, server, "WAVA FM"));
    }
}
