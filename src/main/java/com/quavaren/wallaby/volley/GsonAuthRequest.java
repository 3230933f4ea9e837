/*
 * Turns authenticated Volley responses into typed objects with a Gson instance built for each
 * request. When the network is unreachable or times out, it falls back to the cached body for the
 * same URL. parseNetworkError reuses parseNetworkResponse on that cached entry, so both paths use
 * the same charset rule and Gson configuration.
 */
package com.quavaren.wallaby.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class GsonAuthRequest<T> extends AuthRequest<T> {
    public final Class<T> _clazz;
    public final Gson _gson;

    public GsonAuthRequest(Class<T> clazz, List<GsonCustomDeserializer> typeAdapters, AuthRequest.AuthInfo authInfo, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(authInfo, url, listener, errorListener);
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingStrategy(new BenNamingStrategy());
        // The list must be non-null; an empty list leaves Gson's built-in handling.
        for (GsonCustomDeserializer t : typeAdapters) {
            builder.registerTypeAdapter(t.getType(), t);
        }
        this._gson = builder.create();
        this._clazz = clazz;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes as ISO-8859-1 when the response headers name no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
            return Response.success(this._gson.fromJson(json, this._clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public final VolleyError parseNetworkError(VolleyError error) {
        // Other failures, such as server errors, pass through unchanged.
        if (!(error instanceof NoConnectionError) && !(error instanceof TimeoutError)) {
            return error;
        }
        // Reads the cache through the inherited _requestQueue field.
        Cache cache = this._requestQueue.getCache();
        Cache.Entry entry = cache.get(getUrl());
        if (entry != null && entry.data != null) {
            // Wraps the cached bytes and headers in a synthetic 200 response. A parse failure
            // yields a null result, so the original error is returned.
            T parsed = parseNetworkResponse(new NetworkResponse(200, entry.data, false, 0, entry.allResponseHeaders)).result;
            if (parsed != null) {
                return new VolleyErrorWithCachedResponse(error, parsed);
            }
            return error;
        }
        return error;
    }
}
