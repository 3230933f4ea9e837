/*
 * Reads one preroll ad object into final fields at construction. The top-level number and flag
 * keys go through Feature's setting helpers, and the links come from the inner "settings" object
 * through Stream's helper. That inner object is kept as well, so type-specific keys can still be
 * read later.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * The ad played before a stream, a stream's "preroll" object:
 * {"id": n, "type": n (1 audio, 8 Pelrorio, ...), "wifionly": bool, "limit": minutes between plays,
 *  "settings": {"audio_link", "video_link", ... the type's own keys}}.
 */
public class Preroll {
    public final int _id;
    public final int _type;
    public final boolean _isWifiOnly;
    public final int _limit;
    public final JsonObject _settings;
    public final String _audioLink;
    public final String _videoLink;
    public final PelrorioSettings _pelrorioSettings;

    public Preroll(JsonObject json) {
        _id = Feature.getSettingInt(json, "id");
        _type = Feature.getSettingInt(json, "type");
        _isWifiOnly = Feature.getSettingBoolean(json, "wifionly", false);
        _limit = Feature.getSettingInt(json, "limit");
        JsonElement settings = json.get("settings");
        // A missing or non-object "settings" becomes an empty object, so the link lookups and
        // PelrorioSettings never receive null.
        _settings = settings instanceof JsonObject ? settings.getAsJsonObject() : new JsonObject();
        _audioLink = Stream.getJsonStringEmptyIsNull(_settings, "audio_link");
        _videoLink = Stream.getJsonStringEmptyIsNull(_settings, "video_link");
        // Only type 8 builds PelrorioSettings, and it passes the top-level limit. Every other type
        // leaves it null.
        _pelrorioSettings = _type == 8 ? new PelrorioSettings(_settings, _limit) : null;
    }

    public int getType() {
        return _type;
    }

    public String getAudioLink() {
        return _audioLink;
    }

    public String getVideoLink() {
        return _videoLink;
    }

    public PelrorioSettings getPelrorioSettings() {
        return _pelrorioSettings;
    }
}
