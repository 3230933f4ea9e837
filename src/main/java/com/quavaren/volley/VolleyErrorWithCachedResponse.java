package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A network error (no connection, timeout) delivered together with the response parsed from the cached copy of the
 * same URL, so that the listener can show stale data. getCause() is the original error.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {

    public final Object response;

    public VolleyErrorWithCachedResponse(VolleyError cause, Object response) {
        super(cause);
        this.response = response;
    }
}
