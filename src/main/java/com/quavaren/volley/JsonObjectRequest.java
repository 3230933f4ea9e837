/*
 * Parses a JSON object response for any HTTP method: the body is decoded with the response's
 * charset, turned into a JSONObject and handed to the subclass, and the result is cached as the
 * response headers allow.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A request for a JSON object that subclasses turn into their result with {@link #createFromJsonObject(JSONObject)}
 * (on the network thread).
 */
public abstract class JsonObjectRequest<T> extends JsonRequest<T> {

    public JsonObjectRequest(int method, String url, String requestBody, Response.Listener<T> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    public abstract T createFromJsonObject(JSONObject json) throws JSONException;

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Without a charset in Content-Type, UTF-8 is assumed.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            T result = createFromJsonObject(new JSONObject(jsonString));
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A bad charset, invalid JSON, a top level that isn't an object, or a JSONException
            // from the subclass all become a ParseError for the error listener.
            return Response.error(new ParseError(e));
        }
    }
}
