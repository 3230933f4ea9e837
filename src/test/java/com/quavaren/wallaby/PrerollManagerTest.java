/*
 * Checks PrerollManager.doPreroll on its own: each Preroll is built from JSON and passed with a
 * null second argument and a recording listener, and the test compares the joined log of listener
 * calls with the expected text. The static __lastPlayed is cleared before each test so limit state
 * from one test cannot carry into the next. Within limitSpacesThePlays, results depend on that
 * shared state and on Robolectric's shadowed system clock, so the order of the choose calls
 * matters.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.Preroll;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

/** PrerollManager's choice of what plays before a stream, and its limit. */
@RunWith(RobolectricTestRunner.class)
public class PrerollManagerTest {
    /**
     * Log of listener calls, one string per call in call order; choose empties it first so its
     * result holds only that preroll's calls.
     */
    final List<String> played = new ArrayList<>();

    /**
     * Every callback writes its name and arguments as text, so a swapped argument or a null or
     * false value shows in the compared string; e.g. playAudioPreroll("a.mp3", null, null, false)
     * records "audio a.mp3 null null false".
     */
    final PrerollManager.PrerollListener listener = new PrerollManager.PrerollListener() {
        public void playAudioPreroll(String link, String action, String confirmationLink, boolean isWarning) {
            played.add("audio " + link + " " + action + " " + confirmationLink + " " + isWarning);
        }

        public void playVideoPreroll(String videoLink, String confirmationLink) {
            played.add("video " + videoLink + " " + confirmationLink);
        }

        public void playVideoWithLinkPreroll(String videoLink, String link, String linkName, boolean isExternal) {
            played.add("video " + videoLink + " link " + link + " " + linkName + " " + isExternal);
        }

        public void playXappPreroll() {
            played.add("xapp");
        }

        public void playPelrorio() {
            played.add("pelrorio");
        }

        public void playTritonInterstitial() {
            played.add("triton");
        }

        public void playDfpVideoPreroll(String videoLink) {
            played.add("dfp " + videoLink);
        }

        public void playNoPreroll() {
            played.add("none");
        }
    };

    /**
     * Resets the static play record that the limit checks read; without this, a preroll played in
     * an earlier test could be held back here.
     */
    @Before
    public void clear() {
        PrerollManager.__lastPlayed.clear();
    }

    /**
     * The settings text is spliced into the JSON unquoted, so it must itself be valid JSON, such
     * as "{}".
     */
    static Preroll preroll(int id, int type, int limit, String settings) {
        return new Preroll(JsonParser.parseString("{\"id\": " + id + ", \"type\": " + type + ", \"limit\": " + limit
                + ", \"settings\": " + settings + "}").getAsJsonObject());
    }

    /**
     * Runs one doPreroll and joins its listener calls with "; ", so a preroll that caused two
     * callbacks would show both; every expectation here is a single call.
     */
    String choose(Preroll preroll) {
        played.clear();
        PrerollManager.doPreroll(preroll, null, listener);
        return String.join("; ", played);
    }

    @Test
    public void choosesWhatTheTypeAndSettingsAsk() {
        // Even a null preroll reaches the listener, through playNoPreroll.
        assertEquals("none", choose(null));
        assertEquals("audio a.mp3 Hear this c true", choose(preroll(1, 1, 0,
                "{\"audio_link\": \"a.mp3\", \"action\": \"Hear this\", \"confirmation_link\": \"c\", \"warning\": true}")));
        // An empty action, and a missing confirmation link and warning, arrive as null, null and
        // false, so an empty action counts as none.
        assertEquals("audio a.mp3 null null false", choose(preroll(2, 1, 0, "{\"audio_link\": \"a.mp3\", \"action\": \"\"}")));
        // a video wins over audio; a link makes it a video with a link
        assertEquals("video v.mp4 c", choose(preroll(3, 1, 0,
                "{\"video_link\": \"v.mp4\", \"audio_link\": \"a.mp3\", \"confirmation_link\": \"c\"}")));
        assertEquals("video v.mp4 link l Go true", choose(preroll(4, 1, 0,
                "{\"video_link\": \"v.mp4\", \"link\": \"l\", \"link_name\": \"Go\", \"link_external\": true}")));
        // An empty video link with no audio link gives no preroll rather than a video call.
        assertEquals("none", choose(preroll(5, 1, 0, "{\"video_link\": \"\"}")));
        assertEquals("triton", choose(preroll(6, 3, 0, "{}")));
        // the ad tag, else the video link, else nothing
        assertEquals("dfp tag", choose(preroll(7, 4, 0, "{\"ad_tag\": \"tag\", \"video_link\": \"v.mp4\"}")));
        assertEquals("dfp v.mp4", choose(preroll(8, 4, 0, "{\"video_link\": \"v.mp4\"}")));
        assertEquals("none", choose(preroll(9, 4, 0, "{}")));
        assertEquals("xapp", choose(preroll(10, 5, 0, "{}")));
        assertEquals("pelrorio", choose(preroll(11, 8, 0, "{\"siteID\": \"1\"}")));
        // an ad server without a link or queue, and an unknown type, play nothing
        assertEquals("none", choose(preroll(12, 2, 0, "{\"ad_link\": \"\"}")));
        assertEquals("none", choose(preroll(13, 7, 0, "{}")));
    }

    @Test
    public void limitSpacesThePlays() {
        // Limit 0 plays every time, -1 plays only once, and 2 keeps two minutes between plays, as
        // the assertions below trace.
        Preroll always = preroll(1, 3, 0, "{}");
        Preroll once = preroll(2, 3, -1, "{}");
        Preroll everyTwoMinutes = preroll(3, 3, 2, "{}");
        assertEquals("triton; triton", choose(always) + "; " + choose(always));
        assertEquals("triton; none", choose(once) + "; " + choose(once));
        assertEquals("triton; none", choose(everyTwoMinutes) + "; " + choose(everyTwoMinutes));
        // At 119 seconds after the last play the two-minute preroll is still held back; one more
        // second reaches 120 seconds and it plays again, while the once-only preroll stays
        // blocked.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
        assertEquals("none", choose(everyTwoMinutes));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals("triton; none", choose(everyTwoMinutes) + "; " + choose(once));
    }
}
