/*
 * Parses streamable tracks from JSON and provides a Volley GET that turns a response's "tracks"
 * array into a list sorted newest first and cut to a limit. Entries that fail to parse are logged
 * and skipped, so one bad track does not lose the list. On a missing connection or a timeout, the
 * request re-parses any disk-cached body for its URL and returns it inside
 * VolleyErrorWithCachedResponse. That path needs the queue captured in setRequestQueue.
 */
package com.quavaren.wallaby.data;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudTrack implements Comparable, Shareable {

    /**
     * Shared across threads; the constructor parses inside synchronized (DATE_FORMAT) because
     * SimpleDateFormat keeps mutable state.
     */
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd hh:mm:ss Z", Locale.US);

    public final Date _date;
    public final String _id;
    public final String _title;
    public final String _streamUrl;
    public final String _permalinkUrl;
    public final int _playbackCount;
    public final int _favoriteCount;
    public final long _duration;

    public SoundCloudTrack(JSONObject jsonObject) throws JSONException {
        // Both checks are evaluated. Either a kind other than "track" or a missing stream_url
        // rejects the object before any field is read.
        if (!"track".equals(jsonObject.optString("kind")) | !jsonObject.has("stream_url")) {
            throw new JSONException("Not a streaming SoundCloud track.");
        }

        // getString also returns a numeric id as its string form.
        _id = jsonObject.getString("id");
        _title = jsonObject.getString("title");

        try {
            synchronized (DATE_FORMAT) {
                // A missing created_at throws JSONException directly, while unparseable text
                // becomes one below.
                _date = DATE_FORMAT.parse(jsonObject.getString("created_at"));
            }
        } catch (ParseException e) {
            throw new JSONException("Invalid date format: " + e.getMessage());
        }

        _permalinkUrl = jsonObject.getString("permalink_url");
        _streamUrl = jsonObject.getString("stream_url");
        _duration = jsonObject.getLong("duration");
        _playbackCount = jsonObject.getInt("playback_count");
        _favoriteCount = jsonObject.getInt("favoritings_count");
    }

    @Override
    public int compareTo(Object o) {
        return ((SoundCloudTrack) o)._date.compareTo(_date);
    }

    public String getStreamUrl(String clientId) {
        // Appends the client id as a query parameter after a literal "?".
        return _streamUrl + "?client_id=" + clientId;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        return _permalinkUrl;
    }

    @Override
    public String getSubject() {
        return null;
    }

    public static class SoundCloudTrackListRequest extends Request<List<SoundCloudTrack>> {

        public final Response.Listener<List<SoundCloudTrack>> _listener;
        public final int _limit;
        /**
         * Set when Volley attaches the request to a queue, and used by parseNetworkError to reach
         * the cache; it stays null before that.
         */
        public RequestQueue _requestQueue;

        public SoundCloudTrackListRequest(final int limit, Response.ErrorListener errorListener,
                                          Response.Listener<List<SoundCloudTrack>> listener, final String url) {
            super(Method.GET, url, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _listener = listener;
            _limit = limit;
        }

        @Override
        protected void deliverResponse(List<SoundCloudTrack> response) {
            _listener.onResponse(response);
        }

        @Override
        public Request<?> setRequestQueue(RequestQueue requestQueue) {
            _requestQueue = requestQueue;
            return super.setRequestQueue(requestQueue);
        }

        /*
         * On a missing connection or a timeout, checks for a cached response to this URL. If valid
         * cache data exists, the network error is returned wrapped together with the parsed cached
         * response.
         */
        @Override
        public VolleyError parseNetworkError(final VolleyError volleyError) {
            VolleyError error = volleyError;

            if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
                // The queue's cache is cast to DiskBasedCache and looked up by getUrl().
                DiskBasedCache cache = (DiskBasedCache) _requestQueue.getCache();
                final Cache.Entry entry = cache.get(getUrl());
                if (entry != null && entry.data != null) {
                    // Builds a synthetic 200 response from the cached bytes and headers, with
                    // notModified false and zero network time, so the normal parse path below
                    // runs.
                    NetworkResponse networkResponse = new NetworkResponse(200,
                            entry.data, false, 0, entry.allResponseHeaders);
                    // result is null when parsing returned an error, so an unusable cache entry
                    // leaves the original network error in place.
                    Object response = parseNetworkResponse(networkResponse).result;
                    if (response != null) {
                        return new VolleyErrorWithCachedResponse(volleyError, response);
                    }
                }
            }

            // Any other kind of error, or a cache miss, is passed back unchanged.
            return error;
        }

        @Override
        protected Response<List<SoundCloudTrack>> parseNetworkResponse(final NetworkResponse response) {
            try {
                final String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
                final JSONObject jsonObject = new JSONObject(jsonString);
                // A body without a "tracks" array throws here and fails the whole response as a
                // ParseError.
                final JSONArray tracks = jsonObject.getJSONArray("tracks");

                final ArrayList<SoundCloudTrack> soundCloudTracks = new ArrayList<>(tracks.length());
                for (int i = 0; i < tracks.length(); i++) {
                    try {
                        // Each track is parsed separately so a bad entry is only logged, not
                        // fatal.
                        SoundCloudTrack track = new SoundCloudTrack(tracks.getJSONObject(i));
                        soundCloudTracks.add(track);
                    } catch (JSONException e) {
                        Log.w("SoundCloudTrackListRequest", "Exception parsing SoundCloud track: "
                                + e.getMessage(), e);
                    }
                }
                // Uses SoundCloudTrack.compareTo, so the newest tracks come first before trimming.
                Collections.sort(soundCloudTracks);

                // A limit of zero or less means no cap. With 30 parsed tracks and a limit of 10,
                // subList(10, 30).clear() keeps the 10 newest.
                if (_limit > 0 && soundCloudTracks.size() > _limit) {
                    soundCloudTracks.subList(_limit, soundCloudTracks.size()).clear();
                }

                Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                return Response.success(soundCloudTracks, cacheEntry);
            } catch (UnsupportedEncodingException | JSONException e) {
                VolleyError error = new ParseError(e);
                return Response.error(error);
            }
        }
    }

}
