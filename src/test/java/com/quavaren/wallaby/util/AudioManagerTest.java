/*
 * Checks what AudioManager.playSoundCloud leaves in playQueueOnConnected and
 * playPositionOnConnected when one track of a thirty-track list is played. These are the queue and
 * start position kept for when the media service connects. The tapped track is two before the end,
 * so the queue shows how the window is cut when it cannot extend past the last track.
 */
package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SoundCloud;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioManager.playSoundCloud: the queue it hands the media service for a track of a long list. */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {

    @Test
    public void soundCloudQueueIsTheTwentyFiveTracksEndingAfterTheTappedOne() throws Exception {
        // A bare lifecycle owner whose registry is never moved past its initial state gives
        // AudioManager an owner without any activity.
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry registry = new LifecycleRegistry(this);

            @Override
            public LifecycleRegistry getLifecycle() {
                return registry;
            }
        };
        AudioManager audioManager = new AudioManager(RuntimeEnvironment.getApplication(), owner, false) {};
        SoundCloud feature = new SoundCloud(10, "SoundCloud", Feature.FeatureType.SOUNDCLOUD, Feature.DisplayType.MENU_ITEM,
                null, null, null, 0, Feature.DetailDisplayType.NORMAL, 0, new JsonObject());
        // The client id reappears as the client_id query parameter of each queued stream URL, as
        // the check on item 22 shows.
        feature._clientId = "client";
        ArrayAdapter<SoundCloudTrack> tracks = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), 0);
        // The loop adds thirty tracks, t0 to t29, each with a stream URL naming its own id.
        for (int i = 0; i < 30; i++) {
            tracks.add(new SoundCloudTrack(new JSONObject().put("kind", "track").put("id", "t" + i)
                    .put("title", "Track " + i).put("created_at", "2025/11/20 08:00:00 +0000")
                    .put("permalink_url", "http://127.0.0.1:8380/soundcloud/t" + i)
                    .put("stream_url", "http://127.0.0.1:8380/soundcloud/tracks/t" + i + "/stream")
                    .put("duration", 1000).put("playback_count", 1).put("favoritings_count", 1)));
        }

        // Track 27 is played with the whole adapter as the list to queue from.
        audioManager.playSoundCloud(feature, tracks.getItem(27), tracks);

        // tracks 5 to 29, the tapped one at 22; each item the track's stream, title and media id
        assertEquals(25, audioManager.playQueueOnConnected.size());
        // The tapped track's queue index, 22, is 27 minus the window's first index, 5.
        assertEquals(22, audioManager.playPositionOnConnected);
        assertEquals("Track 5", audioManager.playQueueOnConnected.get(0)._name);
        assertEquals("http://127.0.0.1:8380/soundcloud/tracks/t27/stream?client_id=client",
                audioManager.playQueueOnConnected.get(22)._mediaUri.toString());
        // The queue item carries the same media id that mediaIdForSoundcloud gives for this
        // feature and track.
        assertEquals(AudioManager.mediaIdForSoundcloud(feature, tracks.getItem(27)),
                audioManager.playQueueOnConnected.get(22)._mediaId);
    }
}
