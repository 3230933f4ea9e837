/*
 * Process-wide singleton that keeps the user's favorite songs and also removes ad items from the
 * media layer's playlists. Favorites are held in an insertion-ordered set mirrored in the
 * "song_favorites" preferences, one JSON string per song under a key from getKey. Every real add
 * or remove updates both copies and sends ACTION_SONG_FAVORITES_CHANGED through
 * LocalBroadcastManager. Playlist edits go straight to the media layer's SongManager and are saved
 * with its savePlaylist.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SongManager {
    public static volatile SongManager __instance;
    public final LocalBroadcastManager _broadcastManager;
    /**
     * In-memory copy of the stored favorites; duplicate detection relies on Song's equals and
     * hashCode.
     */
    public final LinkedHashSet<Song> _favorites;
    public final SharedPreferences _favoritesPreferences;
    public final com.quavaren.media.service.SongManager _mediaSongManager;

    public SongManager(Context context) {
        this._mediaSongManager = com.quavaren.media.service.SongManager.getInstance(context);
        this._broadcastManager = LocalBroadcastManager.getInstance(context);
        this._favoritesPreferences = context.getSharedPreferences("song_favorites", Context.MODE_PRIVATE);
        this._favorites = new LinkedHashSet<>();
        // Stored favorites that can't be parsed are removed
        ArrayList<String> arrayList = new ArrayList<>();
        Map<String, ?> all = this._favoritesPreferences.getAll();
        for (String str : all.keySet()) {
            // Each stored value is parsed as JSON into a Song; keys whose value fails to parse are
            // collected and deleted after the loop rather than while iterating.
            try {
                this._favorites.add(new Song(new JSONObject((String) all.get(str))));
            } catch (JSONException unused) {
                arrayList.add(str);
            }
        }
        if (arrayList.size() > 0) {
            SharedPreferences.Editor edit = this._favoritesPreferences.edit();
            for (String key : arrayList) {
                edit.remove(key);
            }
            edit.apply();
        }
    }

    public static String getKey(Song song) {
        // Key built from the song's hash, the stream name's hash and the played-at time in
        // milliseconds, for example "123-456-1000". removeFavorite finds the stored entry only if
        // this gives the same string it gave when the song was added.
        return song.hashCode() + "-" + song._streamName.hashCode() + "-" + song._playedAt.getTime();
    }

    public final void addFavorite(Song song) {
        // Set.add returns false for a song already present, which makes repeat adds do nothing and
        // send no broadcast.
        if (this._favorites.add(song)) {
            try {
                this._favoritesPreferences.edit().putString(getKey(song), song.toJson().toString()).apply();
                this._broadcastManager.sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
            } catch (JSONException unused) {
            }
        }
    }

    /**
     * Removes a TritonAd item from a playlist and saves that playlist. When i is 0 it looks
     * through the playlists in turn and stops after the first one that held the item. Otherwise it
     * uses only the playlist keyed by the decimal string of i. An item that isn't a TritonAd
     * changes nothing.
     */
    public final void removeEmptyAd(int i, PlaylistItem playlistItem) {
        com.quavaren.media.service.SongManager songManager = this._mediaSongManager;
        if (i == 0) {
            for (String str : songManager._playLists.keySet()) {
                if (playlistItem instanceof TritonAd) {
                    ArrayList<PlaylistItem> arrayList = songManager._playLists.get(str);
                    if (arrayList != null && arrayList.remove(playlistItem)) {
                        songManager.savePlaylist(str, arrayList);
                        return;
                    }
                } else {
                    return;
                }
            }
            return;
        }
        String valueOf = String.valueOf(i);
        if (playlistItem instanceof TritonAd) {
            ArrayList<PlaylistItem> arrayList2 = songManager._playLists.get(valueOf);
            // ArrayList.remove matches by equals, and the playlist is saved only when an element
            // was actually removed.
            if (arrayList2 != null && arrayList2.remove(playlistItem)) {
                songManager.savePlaylist(valueOf, arrayList2);
            }
        }
    }

    public final void removeFavorite(Song song) {
        if (this._favorites.remove(song)) {
            this._favoritesPreferences.edit().remove(getKey(song)).apply();
            this._broadcastManager.sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads. Only the first caller's context is used; later contexts are ignored.
     */
    public static SongManager getInstance(Context context) {
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null) {
                    __instance = new SongManager(context);
                }
            }
        }
        return __instance;
    }
}
