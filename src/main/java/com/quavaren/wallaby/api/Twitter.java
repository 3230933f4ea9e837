/*
 * Reads the consumer key and secret, and rejects an api missing either one.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/** Twitter app credentials: settings {"consumer_key": ..., "consumer_secret": ...}. */
public class Twitter extends Api {

    public final String _consumerKey;
    public final String _consumerSecret;

    public Twitter(JsonObject json) {
        super(ApiType.TWITTER, json);
        _consumerKey = getSettingString("consumer_key");
        _consumerSecret = getSettingString("consumer_secret");
        // Only null is checked here, so empty strings pass.
        if (_consumerKey == null || _consumerSecret == null) {
            throw new IllegalArgumentException("missing consumer key or secret");
        }
    }
}
