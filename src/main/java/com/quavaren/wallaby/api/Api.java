/*
 * Holds an api's type and its settings object, and gives subclasses accessors that treat a missing
 * or JSON-null key as absent. ApiDeserializer reads api_type and builds the matching subclass,
 * whose constructor reads and checks its required settings. An unknown type or an
 * IllegalArgumentException from a constructor becomes null, while a missing api_type throws
 * JsonParseException.
 */
package com.quavaren.wallaby.api;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.lang.reflect.Type;

/**
 * An outside service the config names, one object of the config's "apis" array:
 * {"api_type": ApiType value, "settings": {...}}. Subclasses read their keys from the settings.
 */
public class Api {
    private static final String TAG = "Api";

    public final ApiType _type;
    public final JsonObject _settings;

    public Api(ApiType type, JsonObject json) {
        _type = type;
        // A missing or non-object "settings" value becomes an empty object, so the getters never
        // see a null _settings.
        JsonElement settings = json != null ? json.get("settings") : null;
        _settings = settings instanceof JsonObject ? settings.getAsJsonObject() : new JsonObject();
    }

    /** The setting's string, or null when it is missing or null. */
    public final String getSettingString(String name) {
        JsonElement element = _settings.get(name);
        // Numbers and booleans come back as text: 5 gives "5".
        return element == null || element instanceof JsonNull ? null : element.getAsString();
    }

    public final boolean getSettingsBoolean(String name, boolean defaultValue) {
        JsonElement element = _settings.get(name);
        // Uses the same missing-or-null rule, with defaultValue instead of null. A string "true"
        // reads as true, and any other string reads as false.
        return element == null || element instanceof JsonNull ? defaultValue : element.getAsBoolean();
    }

    /** Makes the Api subclass of the object's api_type; null (dropped) for an unknown type or bad settings. */
    public static class ApiDeserializer implements GsonCustomDeserializer<Api> {

        @Override
        public Class getType() {
            return Api.class;
        }

        @Override
        public Api deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonObject throws if the array element is not an object.
            JsonObject object = json.getAsJsonObject();
            JsonElement typeElement = object.get("api_type");
            if (typeElement == null || typeElement instanceof JsonNull) {
                throw new JsonParseException("Missing api_type field in Api");
            }
            ApiType type = ApiType.forValue(typeElement.getAsInt());
            if (type == null) {
                // An unknown value such as 99 is logged and the api is dropped as null, not
                // thrown.
                Log.w(TAG, "Unknown Api Type " + typeElement.getAsInt());
                return null;
            }
            try {
                switch (type) {
                    case GOOGLE_ANALYTICS:
                        return new GoogleAnalytics(object);
                    case TWITTER:
                        return new Twitter(object);
                    case OAUTH:
                        return new OAuth(object);
                    case TRITON:
                        return new Triton(object);
                    case GIGYA:
                        return new Gigya(object);
                    case APTIVADA:
                        return new Aptivada(object);
                    default:
                        // Types without their own subclass, such as JACAPUSH, get a plain Api that
                        // keeps the settings.
                        return new Api(type, object);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid settings for " + type + ": " + e.getMessage());
                return null;
            }
        }
    }
}
