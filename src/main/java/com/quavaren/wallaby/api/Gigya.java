/*
 * Reads this registration api's settings, requiring base_url, api_key and secret. It passes them,
 * with the optional user key, redirect URI, geocode URL and launch flag, to a new GigyaClient when
 * the Registration feature asks for one.
 */
package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.GigyaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * Gigya sign-in: settings {"base_url", "api_key", "secret", "user_key", "redirect_uri", "geocode_url",
 * "show_on_launch"}.
 */
public class Gigya extends Api implements RegistrationApi {

    public final String _baseUrl;
    public final String _apiKey;
    public final String _secret;
    public final String _userKey;
    public final String _redirectUri;
    public final String _geocodeUrl;
    public final boolean _showOnLaunch;

    public Gigya(JsonObject json) {
        super(ApiType.GIGYA, json);
        _baseUrl = getSettingString("base_url");
        _apiKey = getSettingString("api_key");
        _secret = getSettingString("secret");
        _userKey = getSettingString("user_key");
        _redirectUri = getSettingString("redirect_uri");
        _geocodeUrl = getSettingString("geocode_url");
        // show_on_launch defaults to true when it is missing or null.
        _showOnLaunch = getSettingsBoolean("show_on_launch", true);
        // Only these three are required; user_key, redirect_uri and geocode_url may be null.
        // Throwing makes ApiDeserializer drop the api.
        if (_baseUrl == null || _apiKey == null || _secret == null) {
            throw new IllegalArgumentException("missing base url, api key or secret");
        }
    }

    @Override
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider featureProvider,
                                        Registration registration) {
        // Builds a new client on each call with every setting as read.
        return new GigyaClient(activity, featureProvider, registration, _baseUrl, _apiKey, _secret, _userKey,
                _redirectUri, _geocodeUrl, _showOnLaunch);
    }
}
