package com.quavaren.wallaby.data;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.auto.AutoSettings;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.volley.GsonAuthRequest;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's whole configuration, parsed by Gson with BenNamingStrategy (field _podcastMenuItems / podcastMenuItems is
 * the JSON key "podcast_menu_items") from the config server's answer:
 * {"settings": {...Settings}, "apis": [{"api_type": n, "settings": {...}}], "features": [{"feature_id": ...}, ...]}.
 * Features (Feature.FeatureDeserializer) form a flat list joined by parent_id (0: top level).
 */
public class AppConfig {

    public Settings _settings;
    public List<Api> _apis;
    public List<Feature> _features;

    public Settings getSettings() {
        return _settings;
    }

    /** Every feature of the type, by display order. */
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        ArrayList<Feature> features = new ArrayList<>();
        if (_features != null) {
            for (Feature feature : _features) {
                if (feature != null && feature._type == type) {
                    features.add(feature);
                }
            }
        }
        Collections.sort(features);
        return features;
    }

    /** The features whose parent is parentId (0: the top level), by display order. */
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        ArrayList<Feature> features = new ArrayList<>();
        if (_features != null) {
            for (Feature feature : _features) {
                if (feature != null && feature._parent == parentId) {
                    features.add(feature);
                }
            }
        }
        Collections.sort(features);
        return features;
    }

    /** The first top-level feature shown on the home screen, else the first top-level feature; null when none. */
    public Feature getHomeFeature() {
        ArrayList<Feature> topLevel = getFeaturesWithParent(0);
        for (Feature feature : topLevel) {
            if (feature._displayType == Feature.DisplayType.HOME_SCREEN) {
                return feature;
            }
        }
        return topLevel.isEmpty() ? null : topLevel.get(0);
    }

    /** The first configured api that signs users in, or null. */
    public RegistrationApi getRegistrationApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof RegistrationApi) {
                    return (RegistrationApi) api;
                }
            }
        }
        return null;
    }

    /** The first Registration feature, or null. */
    public Registration getRegistrationFeature() {
        List<Feature> features = getFeaturesOfType(Feature.FeatureType.REGISTRATION);
        return features.isEmpty() ? null : (Registration) features.get(0);
    }

    /** The config's "settings" object. Colors are hex strings without '#', as in the features' settings. */
    public static class Settings {
        /** The store page of the app, shared as the link of songs. */
        public String storeUrl;
        /** Weather shown in Celsius unless the user chose otherwise. */
        public boolean celsius;
        /** The toolbar: background and text colors, and a logo image link shown instead of the title. */
        public String toolbarColor;
        public String toolbarTextColor;
        public String toolbarImage;
        /** The ad shown at launch, if any. */
        public SplashAdSettings splashAd;
        /** Android Auto browse tree; null: nothing is offered to Auto. */
        public AutoSettings auto;

        public AutoSettings getAuto() {
            return auto;
        }
    }

    /** Fetches the AppConfig from the config server, signed with the AuthInfo. */
    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {

        @SuppressWarnings("unchecked")
        public AppConfigRequest(String url, AuthRequest.AuthInfo authInfo, Response.Listener<AppConfig> listener,
                                Response.ErrorListener errorListener) {
            super(AppConfig.class, Arrays.<GsonCustomDeserializer>asList(new Feature.FeatureDeserializer(), new Api.ApiDeserializer()),
                    authInfo, url, listener, errorListener);
        }

        /** Drops the apis of unknown types or bad settings (deserialized as null). */
        @Override
        public Response<AppConfig> parseNetworkResponse(NetworkResponse response) {
            Response<AppConfig> parsed = super.parseNetworkResponse(response);
            if (parsed.isSuccess() && parsed.result != null && parsed.result._apis != null) {
                parsed.result._apis.removeAll(Collections.singleton(null));
            }
            return parsed;
        }

        /** The config from the cached answer when it is still fresh; null when it must be fetched. */
        public AppConfig loadFromCache(Cache cache) {
            Cache.Entry entry = cache.get(getCacheKey());
            if (entry == null || entry.data == null || entry.refreshNeeded()) {
                return null;
            }
            Response<AppConfig> response = parseNetworkResponse(
                    new NetworkResponse(200, entry.data, entry.responseHeaders, false));
            return response.isSuccess() ? response.result : null;
        }
    }
}
