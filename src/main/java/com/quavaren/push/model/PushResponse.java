package com.quavaren.push.model;

import com.squareup.moshi.Json;

/**
 * The push hub's answer to a registration, subscription update or event: {"success": true|false, "message": "..."}
 */
public class PushResponse {

    @Json(name = "success")
    boolean _success;
    @Json(name = "message")
    String _message;

    public boolean isSuccess() {
        return _success;
    }

    public String getMessage() {
        return _message;
    }
}
