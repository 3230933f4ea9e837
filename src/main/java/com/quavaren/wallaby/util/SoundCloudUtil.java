/*
 * Holds a Volley request that adds a SoundCloud favorite. Volley calls parseNetworkResponse on its
 * network thread to turn the body into a SoundCloudTrack, then deliverResponse passes the result
 * to the caller's listener on its delivery thread.
 */
package com.quavaren.wallaby.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.wallaby.data.SoundCloudTrack;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudUtil {

    /**
     * Adds a track to the user's SoundCloud favorites: the caller's url names the track and the user's oauth_token
     * (.../me/favorites/{track id}?oauth_token=...), the method is PUT. The answer is the favorited track, or empty.
     */
    public static class SoundCloudAddFavoriteRequest extends Request<SoundCloudTrack> {
        public final Response.Listener<SoundCloudTrack> _listener;

        public SoundCloudAddFavoriteRequest(int method, Response.Listener<SoundCloudTrack> listener,
                                            Response.ErrorListener errorListener, String url) {
            super(method, url, errorListener);
            // Turns off Volley's response cache, so every call reaches the server.
            setShouldCache(false);
            _listener = listener;
        }

        @Override
        protected void deliverResponse(SoundCloudTrack response) {
            // The listener can receive null when the server answered with an empty body.
            _listener.onResponse(response);
        }

        @Override
        protected Response<SoundCloudTrack> parseNetworkResponse(NetworkResponse response) {
            if (response.data == null || response.data.length == 0) {
                // An empty body counts as success with no track and no cache entry.
                return Response.success(null, null);
            }
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(new SoundCloudTrack(new JSONObject(jsonString)), null);
            } catch (UnsupportedEncodingException | JSONException e) {
                // An unknown charset or invalid JSON goes to the error listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }
    }
}
