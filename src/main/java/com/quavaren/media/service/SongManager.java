/*
 * Keeps a per-stream history of playlist items in memory and mirrors each list as a JSON array in
 * private SharedPreferences under the stream key. The constructor loads every stored list, turning
 * each object into a Song, DfpAd or TritonAd by its type field, and deletes keys whose value is
 * not a JSON array. add puts a new item at the front, trims to 25, saves through savePlaylist and
 * sends a local broadcast whose data Uri carries the key. One instance is shared through
 * getInstance.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongManager {
    public final LocalBroadcastManager _broadcastManager;
    public final SharedPreferences _playlistPreferences;
    /**
     * Keyed by stream id as a string, or by stream name when the id is 0; the same keys are used
     * in the preferences file.
     */
    public final HashMap<String, ArrayList<PlaylistItem>> _playLists;

    @SuppressWarnings("unchecked")
    public SongManager(Context context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _playlistPreferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);

        ArrayList<String> invalidKeys = new ArrayList<>();
        // The cast relies on every stored value being a string, which is what savePlaylist writes.
        Map<String, String> playLists = (Map<String, String>) _playlistPreferences.getAll();
        _playLists = new HashMap<>(playLists.size());
        for (String streamId : playLists.keySet()) {
            String json = playLists.get(streamId);
            try {
                JSONArray array = new JSONArray(json);
                ArrayList<PlaylistItem> list = new ArrayList<>(array.length());
                for (int i=0; i<array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    PlaylistItem item = null;
                    // A bad single object or an unknown type skips only that item; the rest of the
                    // list still loads.
                    try {
                        // 1 = song, 2 = DFP ad, 3 = Triton ad
                        int type = obj.has("playlist_item_type")
                                ? obj.getInt("playlist_item_type") : 1;
                        if (type == 1) {
                            item = new Song(obj);
                        } else if (type == 2) {
                            item = new DfpAd(obj);
                        } else if (type == 3) {
                            item = new TritonAd(obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (item != null) list.add(item);
                }
                // Sorted by PlaylistItem's natural order after loading, while add only prepends
                // without sorting.
                Collections.sort(list);

                _playLists.put(streamId, list);
            } catch (JSONException e) {
                // Only a value that can't be parsed as an array drops the whole key, which is then
                // removed from storage below.
                invalidKeys.add(streamId);
            }
        }

        if (invalidKeys.size() > 0) {
            SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String key : invalidKeys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    public static volatile SongManager __instance;

    /**
     * Retrieves an instance of SongManager, constructing it if necessary.
     *
     * @param context Context, typically from the Service.
     * @return SongManager singleton instance.
     */
    public static SongManager getInstance(Context context) {
        // Double-checked locking on the volatile field builds at most one instance; the context of
        // the first caller is the one used.
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null) {
                    __instance = new SongManager(context);
                }
            }
        }
        return __instance;
    }

    public void add(@NonNull PlaylistItem item) {
        int streamId = item.getStreamId();
        // Example: stream id 42 gives key "42"; id 0 with name "Jazz" gives key "Jazz".
        String index = (streamId == 0) ? item.getStreamName() : String.valueOf(streamId);
        ArrayList<PlaylistItem> list = _playLists.get(index);
        if (list == null) {
            // Room for the 25 kept items plus the one inserted before trimming.
            list = new ArrayList<>(26);
            _playLists.put(index, list);
        }

        // Make sure we don't already have the song
        if (list.size() == 0 || !item.equals(list.get(0))) {
            // add to front of list and remove any extra song
            list.add(0, item);
            while (list.size() > 25) list.remove(25);

            // Saving and broadcasting happen only when the list changed.
            savePlaylist(index, list);

            Intent event = new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                    Uri.fromParts("quavaren-playlist", index, null));
            _broadcastManager.sendBroadcast(event);
        }
    }

    public void savePlaylist(@NonNull String streamName, ArrayList<PlaylistItem> list) {
        JSONArray array = new JSONArray();
        for (PlaylistItem item : list) {
            try {
                JSONObject obj = item.toJson();
                // The type number is added to each saved object so the constructor can pick the
                // matching class on reload.
                obj.put("playlist_item_type", item.getPlaylistItemType());
                array.put(obj);
            } catch (JSONException e) {
                // Ignore and skip
            }
        }

        // The whole list is rewritten under its key each time; apply writes asynchronously.
        _playlistPreferences.edit().putString(streamName, array.toString()).apply();
    }
}
