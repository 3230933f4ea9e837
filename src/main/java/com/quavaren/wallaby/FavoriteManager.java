/*
 * Gives each feature id one shared manager that keeps that feature's favorites. They live in a
 * private preferences file named after the id, as JSON keyed by item id, and are mirrored in a
 * map. A manager's mode, FeedItem or TimeItem, is fixed when it is created. The other mode's map
 * is null, and its methods return early with false, null or no change. Adding and removing update
 * the map and the preferences together, then broadcast a local intent whose action ends in the
 * feature id.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteManager {

    /**
     * Keyed by feature id; the first call for an id fixes its mode, and later calls with a
     * different isTimeFavorites get the existing manager.
     */
    public static volatile SparseArray<FavoriteManager> __instances = new SparseArray<>();

    public final HashMap<String, FeedItem> _favorites;
    public final HashMap<String, TimeItem> _timeFavorites;
    public final boolean _isTimeFavorites;
    public final SharedPreferences _sharedPreferences;
    public final LocalBroadcastManager _broadcastManager;
    public final Intent _broadcastIntent;

    public static FavoriteManager getInstance(Context context, int featureId, boolean isTimeFavorites) {
        // The lookup is unlocked; only creation takes the lock and checks again.
        FavoriteManager manager = __instances.get(featureId);
        if (manager == null) {
            synchronized (FavoriteManager.class) {
                manager = __instances.get(featureId);
                if (manager == null) {
                    manager = new FavoriteManager(context, featureId, isTimeFavorites);
                    __instances.put(featureId, manager);
                }
            }
        }
        return manager;
    }

    public static String getIntentActionForId(int featureId) {
        // For example, feature 7 gives an action ending in "_7", so listeners hear only their own
        // feature.
        return "com.quavaren.wallaby.ACTION_FAVORITES_CHANGED_" + featureId;
    }

    public FavoriteManager(Context context, int featureId, boolean isTimeFavorites) {
        _isTimeFavorites = isTimeFavorites;
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _broadcastIntent = new Intent(getIntentActionForId(featureId));
        // One file per feature, so equal item ids in different features never collide.
        _sharedPreferences = context.getSharedPreferences("favorites_" + featureId, Context.MODE_PRIVATE);

        ArrayList<String> invalidKeys = new ArrayList<>();
        Map<String, ?> all = _sharedPreferences.getAll();
        if (isTimeFavorites) {
            _favorites = null;
            _timeFavorites = new HashMap<>(all.size());
            for (String key : all.keySet()) {
                String data = (String) all.get(key);
                try {
                    TimeItem timeItem = new TimeItem(new JSONObject(data));
                    // Keyed by the id parsed from the JSON; addFavorite stores under the same id,
                    // so map keys and preference keys agree.
                    _timeFavorites.put(timeItem._id, timeItem);
                } catch (JSONException e) {
                    invalidKeys.add(key);
                }
            }
        } else {
            _favorites = new HashMap<>(all.size());
            _timeFavorites = null;
            for (String key : all.keySet()) {
                String data = (String) all.get(key);
                try {
                    FeedItem item = new FeedItem(new JSONObject(data));
                    _favorites.put(item._id, item);
                } catch (JSONException e) {
                    invalidKeys.add(key);
                }
            }
        }
        // Unreadable entries are removed in one commit after loading.
        if (!invalidKeys.isEmpty()) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String key : invalidKeys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    public boolean isFavorite(FeedItem item) {
        // False in time mode, so the null map is never touched.
        return !_isTimeFavorites && _favorites.containsKey(item._id);
    }

    public void addFavorite(FeedItem item) {
        if (_isTimeFavorites) {
            return;
        }
        String id = item._id;
        HashMap<String, FeedItem> favorites = _favorites;
        // A duplicate is ignored with no write and no broadcast.
        if (favorites.containsKey(id)) {
            return;
        }
        JSONObject data = item.toJson();
        // When toJson returns null, nothing is stored or broadcast.
        if (data == null) {
            return;
        }
        favorites.put(id, item);
        _sharedPreferences.edit().putString(id, data.toString()).apply();
        _broadcastManager.sendBroadcast(_broadcastIntent);
    }

    public void removeFavorite(FeedItem item) {
        if (_isTimeFavorites) {
            return;
        }
        // remove returns null for a non-favorite, so the write and broadcast happen only on a real
        // change.
        if (_favorites.remove(item._id) != null) {
            _sharedPreferences.edit().remove(item._id).apply();
            _broadcastManager.sendBroadcast(_broadcastIntent);
        }
    }

    public ArrayList<FeedItem> getFavorites() {
        if (_isTimeFavorites) {
            return null;
        }
        // A new list on each call, sorted by FeedItem's own ordering.
        ArrayList<FeedItem> results = new ArrayList<>(_favorites.values());
        Collections.sort(results);
        return results;
    }

    public boolean isFavorite(TimeItem item) {
        return _isTimeFavorites && _timeFavorites.containsKey(item._id);
    }

    public void addFavorite(TimeItem item) {
        if (!_isTimeFavorites) {
            return;
        }
        String id = item._id;
        HashMap<String, TimeItem> favorites = _timeFavorites;
        if (favorites.containsKey(id)) {
            return;
        }
        // Built by hand; putOpt omits null fields, and the start and stop times are written as
        // epoch milliseconds only when set.
        JSONObject data = new JSONObject();
        try {
            data.put("id", item._id);
            data.putOpt("t", item._title);
            data.putOpt("s", item._subtitle);
            data.putOpt("c", item._content);
            data.putOpt("i", item._imageLink);
            data.putOpt("l", item._link);

            Date d = item._startTime;
            if (d != null) {
                data.put("dt", d.getTime());
            }

            d = item._stopTime;
            if (d != null) {
                data.put("dp", d.getTime());
            }
        } catch (JSONException e) {
            // On failure, nothing is stored or broadcast.
            data = null;
        }
        if (data == null) {
            return;
        }
        favorites.put(id, item);
        _sharedPreferences.edit().putString(id, data.toString()).apply();
        _broadcastManager.sendBroadcast(_broadcastIntent);
    }

    public void removeFavorite(TimeItem item) {
        if (!_isTimeFavorites) {
            return;
        }
        if (_timeFavorites.remove(item._id) != null) {
            _sharedPreferences.edit().remove(item._id).apply();
            _broadcastManager.sendBroadcast(_broadcastIntent);
        }
    }
}
