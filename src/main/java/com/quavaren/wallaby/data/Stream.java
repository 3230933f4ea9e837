/*
 * Builds an immutable stream description from a Gson JsonObject. Each key is read with a fallback
 * when it is absent: usually an empty string or null, and false or 0 for flags and the id. The
 * nested preroll and Triton objects are parsed and then dropped to null when required parts are
 * missing. The "location_pass" value decides whether location coordinates are read and whether the
 * user is prompted.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Stream {
    public final int _id;
    public final String _name;
    public final String _imageLink;
    public final boolean _isImageScaleFill;
    public final String _url;
    public final String _urlLowBandwidth;
    public final String _aacUrl;
    public final String _aacUrlLowBandwidth;
    public final boolean _hasAlbumArt;
    public final String _playingDisplayText;
    public final String _stoppedDisplayText;
    public final String _metadataDelimiter;
    public final boolean _isArtistFirst;
    public final String _alternateShareLink;
    public final String _tuneGenieLink;
    public final boolean _excludeFromAuto;
    final public Preroll _preroll;
    public final TritonValues _tritonValues;
    public final boolean promptForLocation;
    public final String latParam;
    public final String lonParam;
    public final boolean isLocationEnabled;

    public Stream(JsonObject jsonObject) {
        JsonElement element;
        element = jsonObject.get("id");
        _id = (element == null ? 0 : element.getAsInt());
        element = jsonObject.get("name");
        _name = (element == null ? "" : element.getAsString());
        element = jsonObject.get("image");
        // A missing image gives null, while a missing name, display text or delimiter gives an
        // empty string, so callers must check these two kinds of field differently.
        _imageLink = (element == null ? null : element.getAsString());
        element = jsonObject.get("image_scale");
        String scaleString = (element == null ? null : element.getAsString());
        // Only the exact string "fill" turns on fill scaling. A missing key or any other value
        // gives false, and calling equals on the literal keeps a null value from failing.
        _isImageScaleFill = "fill".equals(scaleString);
        // The stream URLs go through the empty-is-null helper, so an empty string in the JSON is
        // treated the same as a missing key.
        _url = getJsonStringEmptyIsNull(jsonObject, "stream_hq");
        _urlLowBandwidth = getJsonStringEmptyIsNull(jsonObject, "stream_lq");
        _aacUrl = getJsonStringEmptyIsNull(jsonObject, "stream_aac_hq");
        _aacUrlLowBandwidth = getJsonStringEmptyIsNull(jsonObject, "stream_aac_lq");
        element = jsonObject.get("pull_art");
        _hasAlbumArt = (element != null && element.getAsBoolean());
        element = jsonObject.get("play_display");
        _playingDisplayText = (element == null ? "" : element.getAsString());
        element = jsonObject.get("stop_display");
        _stoppedDisplayText = (element == null ? "" : element.getAsString());
        element = jsonObject.get("meta_delimiter");
        _metadataDelimiter = (element == null ? "" : element.getAsString());
        element = jsonObject.get("meta_order");
        // A missing "meta_order" or the value 1 means artist first; any other integer, for example
        // 2, gives false.
        _isArtistFirst = (element == null || 1 == element.getAsInt());
        element = jsonObject.get("share_link");
        _alternateShareLink = (element == null ? null : element.getAsString());
        element = jsonObject.get("tune_genie");
        _tuneGenieLink = (element == null ? null : element.getAsString());
        element = jsonObject.get("exclude_from_auto");
        _excludeFromAuto = element != null && element.getAsBoolean();
        element = jsonObject.get("preroll");
        final JsonObject prerollObject = element == null ? null : element.getAsJsonObject();
        final Preroll preroll = prerollObject == null ? null : new Preroll(prerollObject);
        // A preroll is kept only when it parsed and both its _id and _type are nonzero. Otherwise
        // the field is null, so callers only need a null check.
        _preroll = ((preroll == null || preroll._id == 0 || preroll._type == 0) ? null : preroll);
        element = jsonObject.get("triton_values");
        final JsonObject tritonObject = element == null ? null : element.getAsJsonObject();
        final TritonValues values = tritonObject == null ? null : new TritonValues(tritonObject);
        // Triton values are kept only when station id, broadcaster id and call sign are all
        // present. The tap id, domain and sync size may still be null.
        _tritonValues = ((values == null || values.stationId == null || values.broadcasterId == null || values.callSign == null)
                ? null : values);
        element = jsonObject.get("location_pass");
        final String strStatus = element == null ? null : element.getAsString();
        // Because these fields are final, every branch must assign all four. "prompt" and
        // "passive" both read the latitude and longitude keys and differ only in whether the user
        // is prompted. Any other value clears them. For example, "passive" with only
        // "location_latitude" present leaves isLocationEnabled false.
        if (strStatus != null) {
            if ("prompt".equals(strStatus)) {
                promptForLocation = true;
                element = jsonObject.get("location_latitude");
                latParam = element == null ? null : element.getAsString();
                element = jsonObject.get("location_longitude");
                lonParam = element == null ? null : element.getAsString();
            } else if ("passive".equals(strStatus)) {
                promptForLocation = false;
                element = jsonObject.get("location_latitude");
                latParam = element == null ? null : element.getAsString();
                element = jsonObject.get("location_longitude");
                lonParam = element == null ? null : element.getAsString();
            } else {
                promptForLocation = false;
                latParam = null;
                lonParam = null;
            }
            isLocationEnabled = latParam != null && lonParam != null;
        } else {
            promptForLocation = false;
            latParam = null;
            lonParam = null;
            isLocationEnabled = false;
        }
    }

    /**
     * Triton settings taken from the stream's "triton_values" object. Each key that is absent
     * becomes null.
     */
    public static class TritonValues {
        public final String stationId;
        public final String broadcasterId;
        public final String callSign;
        public final String tapId;
        public final String cmodDomain;
        public final String syncSize;


        public TritonValues(JsonObject jsonObject) {
            JsonElement element = jsonObject.get("station_id_key");
            stationId = (element == null ? null : element.getAsString());
            Stream.getJsonString(jsonObject, "app_id_key", "none");
            element = jsonObject.get("broadcaster_id_key");
            broadcasterId = (element == null ? null : element.getAsString());
            element = jsonObject.get("call_sign_key");
            callSign = (element == null ? null : element.getAsString());
            element = jsonObject.get("tap_id");
            tapId = (element == null ? null : element.getAsString());
            element = jsonObject.get("cmod_domain");
            cmodDomain = (element == null ? null : element.getAsString());
            element = jsonObject.get("ad_sync");
            if (element != null) {
                element.getAsBoolean();
            }
            element = jsonObject.get("sync_size");
            syncSize = (element == null ? null : element.getAsString());
        }
    }

    public static String getJsonString(JsonObject jsonObject, String key, String def) {
        final JsonElement element = jsonObject.get(key);
        // Returns the default only when the key is absent; a key that is present is converted with
        // getAsString.
        return element != null ? element.getAsString() : def;
    }

    public static String getJsonStringEmptyIsNull(JsonObject jsonObject, String key) {
        final JsonElement element = jsonObject.get(key);
        final String string = element == null ? null : element.getAsString();
        // Null stays null, "" becomes null, and any non-empty string is returned unchanged.
        return string == null || !string.isEmpty() ? string : null;
    }
}
