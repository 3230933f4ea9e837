/*
 * Reads the tracking id and rejects an api without one.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/** Google Analytics: settings {"tracking_id": "UA-..."}. */
public class GoogleAnalytics extends Api {

    public final String _id;

    public GoogleAnalytics(JsonObject json) {
        super(ApiType.GOOGLE_ANALYTICS, json);
        _id = getSettingString("tracking_id");
        // An empty id is rejected as well as a missing one.
        if (_id == null || _id.isEmpty()) {
            throw new IllegalArgumentException("missing tracking id");
        }
    }
}
