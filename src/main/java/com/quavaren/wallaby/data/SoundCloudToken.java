/*
 * Wraps the JSON of an OAuth token response and, when the response has only a relative lifetime,
 * adds an absolute expiry time to it. The nested Volley request POSTs client credentials with
 * either an authorization code or a refresh token. It parses the response body into a
 * SoundCloudToken that is handed to the listener. Encoding or JSON failures become a ParseError.
 */
package com.quavaren.wallaby.data;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudToken {
    public final JSONObject _jsonObject;
    public Date _expirationDate;
    public Boolean _isNonExpiring;

    public SoundCloudToken(JSONObject jsonObject) {
        // An existing expires_at is kept. Otherwise expires_in seconds are added to the current
        // time in milliseconds, e.g. 3600 becomes now plus 3,600,000. The passed object itself is
        // modified.
        if (!jsonObject.has("expires_at") && jsonObject.has("expires_in")) {
            try {
                // If expires_in is not numeric, getLong throws and the token is kept without
                // expires_at.
                final long expiresAt = System.currentTimeMillis() +
                        jsonObject.getLong("expires_in") * 1000;
                jsonObject.put("expires_at", expiresAt);
            } catch (JSONException e) {
                // Ignored; token is kept without an expiration time
            }
        }
        _jsonObject = jsonObject;
    }

    public static class SoundCloudTokenRequest extends Request<SoundCloudToken> {

        public final Response.Listener<SoundCloudToken> _listener;
        public final HashMap _params;

        /**
         * refresh selects the grant type, and code carries either the refresh token or the
         * authorization code to match it.
         */
        public SoundCloudTokenRequest(String url, String clientId, String clientSecret, boolean refresh, String code,
                                      final Response.Listener<SoundCloudToken> listener,
                                      final Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);

            _listener = listener;

            // Returned by getParams, which Volley form-encodes as the POST body.
            _params = new HashMap(5);
            _params.put("client_id", clientId);
            _params.put("client_secret", clientSecret);
            // The same fixed redirect URI is sent with both grant types.
            _params.put("redirect_uri", "quavaren://oauth/soundcloud");

            if (refresh) {
                _params.put("grant_type", "refresh_token");
                _params.put("refresh_token", code);
            } else {
                _params.put("grant_type", "authorization_code");
                _params.put("code", code);
            }
        }

        @Override
        protected void deliverResponse(final SoundCloudToken response) {
            _listener.onResponse(response);
        }

        @Override
        protected Map<String, String> getParams() {
            return _params;
        }

        @Override
        protected Response<SoundCloudToken> parseNetworkResponse(final NetworkResponse response) {
            try {
                // The charset comes from the response Content-Type header, with ISO-8859-1 as the
                // default when none is given.
                final String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
                final JSONObject jsonObject = new JSONObject(jsonString);
                final SoundCloudToken soundCloudToken = new SoundCloudToken(jsonObject);
                // Cache metadata is derived from the response headers, so Volley caches the token
                // response according to its HTTP caching headers.
                Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                return Response.success(soundCloudToken, cacheEntry);
            } catch (UnsupportedEncodingException | JSONException e) {
                ParseError error = new ParseError(e);
                return Response.error(error);
            }
        }
    }
}
