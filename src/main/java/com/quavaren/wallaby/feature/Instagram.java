/*
 * Feature that shows Instagram media in an InstagramListFragment, plus InstagramRequest, which
 * gathers media from several Volley requests into one result. One InstagramRequest object is the
 * listener for every request in a batch and shares _result, _error and _openRequests across their
 * callbacks. A user lookup response chains into a recent-media request, and a media response
 * appends items. When the open count reaches zero, checkIfDone sorts the items, trims them to the
 * limit and hands them to the listener, or reports the error instead.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.InstagramListFragment;
import com.quavaren.wallaby.data.InstagramItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class Instagram extends Feature {

    public Instagram() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
        // Not supported.
        throw null;
    }

    public Instagram(int id, String header, FeatureType featureType, DisplayType displayType, String description, List<String> applicableIds, String iconUrl, int sortOrder, DetailDisplayType detailDisplayType, int cacheDuration, JsonObject rawFeatureData) {
        super(id, header, featureType, displayType, description, applicableIds, iconUrl, sortOrder, detailDisplayType, cacheDuration, rawFeatureData);
    }

    /**
     * Packs this feature, as a Parcelable, and the caller's scroller flag into the fragment
     * arguments so InstagramListFragment can read them back after it is recreated.
     */
    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface containingActivity, boolean isInScrollingList) {
        Fragment frag = new InstagramListFragment();
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("com.quavaren.wallaby.FEATURE", this);
        bundle.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScrollingList);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface containingActivity) {
        // For EXTERNAL the call returns without showing anything; otherwise the list opens on its
        // own, so the scroller flag is false.
        if (this._detailDisplayType != DetailDisplayType.EXTERNAL) {
            Fragment frag = new InstagramListFragment();
            Bundle bundle = new Bundle(2);
            bundle.putParcelable("com.quavaren.wallaby.FEATURE", this);
            bundle.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
            frag.setArguments(bundle);
            containingActivity.showFeatureFragment(this, frag);
        }
    }

    public List<String> _tags;
    public List<String> _users;
    public int    _limit;
    public String _token;
    public String _clientId;

    public static class InstagramRequest implements Response.Listener, Response.ErrorListener {

        public final int _limit;
        public final String _token;
        public final String _clientId;
        public final List<String> _tags;
        public final List<String> _users;
        public Response.Listener<List<InstagramItem>> _listener;
        public Response.ErrorListener _errorListener;
        /**
         * Count of responses still awaited; every path that ends a request decrements it, and
         * checkIfDone acts only at zero, so the caller must set it to the number of requests it
         * enqueues.
         */
        public int _openRequests = 0;
        /**
         * Raw list that collects items from all media responses; checkIfDone sorts it by the
         * items' natural ordering and dereferences it, so it must be set before any response
         * arrives.
         */
        public ArrayList _result;
        /** user id: the user's recent media */
        public String _userMediaUrlFormat;

        public RequestQueue _requestQueue;
        /**
         * Holds the latest error; a single failure makes the whole batch report that error instead
         * of results, and a later error replaces an earlier one.
         */
        public VolleyError _error;

        public InstagramRequest(int limit, String token, String clientId, List tags, List users) {
            _limit = limit;
            _token = token;
            _clientId = clientId;
            _tags = tags;
            _users = users;
        }

        /**
         * Runs after each finished request and returns while any are open, so results are reported
         * once, when the last one completes. Example: with _limit 3 and 5 items it sorts, clears
         * indexes 3 and 4 and leaves 3; with _limit 0 it keeps every item.
         */
        public final void checkIfDone() {
            if (_openRequests > 0) {
                return;
            }
            _requestQueue = null;
            if (_error != null) {
                _errorListener.onErrorResponse(_error);
            } else {
                Collections.sort(_result);
                if (_limit > 0 && _result.size() > _limit) {
                    _result.subList(_limit, _result.size()).clear();
                }
                _listener.onResponse(_result);
            }
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            _error = error;
            --_openRequests;
            checkIfDone();
        }

        @Override
        public final void onResponse(Object responseObj) {
            JSONObject json = (JSONObject)responseObj;
            String userId = null;

            try {
                // A user lookup response is recognized by its first data element having a
                // username; that element's id then builds the media request.
                JSONArray data = json.getJSONArray("data");
                if (data.length() > 0) {
                    JSONObject user = data.getJSONObject(0);
                    if (user.has("username")) {
                        userId = user.getString("id");
                    }
                }
            } catch (JSONException ignored) {
                // a null userId means the response is handled as a list of media items
            }

            // The lookup's open slot is not decremented here but passes to the follow-up media
            // request, which decrements it when it answers, so the count stays balanced.
            if (userId != null) {
                Locale locale = Locale.US;
                String endpoint = String.format(locale, _userMediaUrlFormat, userId);
                Uri.Builder builder = Uri.parse(endpoint).buildUpon();
                // An access token is preferred; the client id is sent only when the token is null
                // or empty.
                if (TextUtils.isEmpty(this._token)) {
                    builder.appendQueryParameter("client_id", this._clientId);
                } else {
                    builder.appendQueryParameter("access_token", this._token);
                }

                Request<JSONObject> request = new JsonObjectRequest(
                        Request.Method.GET, builder.build().toString(), null, this, this);
                // Tagging every request with this object lets the whole batch be cancelled
                // together through RequestQueue.cancelAll.
                request.setTag(this);
                this._requestQueue.add(request);
            } else {
                // A bad item is logged and skipped, and a missing data array is logged and counts
                // as a finished request with no items, so the batch still completes.
                try {
                    JSONArray data = json.getJSONArray("data");
                    int numItems = data.length();
                    for (int i = 0; i < numItems; ++i) {
                        try {
                            _result.add(new InstagramItem(data.getJSONObject(i)));
                        } catch (JSONException e) {
                            Log.w("InstagramRequest", "JSONException parsing Instagram item: " + e.getMessage(), e);
                        }
                    }
                } catch (JSONException e) {
                    Log.w("InstagramRequest", "JSONException parsing Instagram response: " + e.getMessage(), e);
                }
                --_openRequests;
                checkIfDone();
            }
        }
    }
}
