/*
 * Reads this registration api's settings, requiring base_url, site_id, secret and partner_name. It
 * passes them, with the optional geocode URL and launch flag, to a new TritonClient when the
 * Registration feature asks for one.
 */
package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.wallaby.feature.Registration;

/**
 * Triton Loyalty sign-in: settings {"base_url", "site_id", "secret", "partner_name", "geocode_url",
 * "show_on_launch"}.
 */
public class Triton extends Api implements RegistrationApi {

    public final String _baseUrl;
    public final String _siteId;
    public final String _secret;
    public final String _partnerName;
    public final String _geocodeUrl;
    public final boolean _showOnLaunch;

    public Triton(JsonObject json) {
        super(ApiType.TRITON, json);
        _baseUrl = getSettingString("base_url");
        _siteId = getSettingString("site_id");
        _secret = getSettingString("secret");
        _partnerName = getSettingString("partner_name");
        _geocodeUrl = getSettingString("geocode_url");
        // show_on_launch defaults to true when it is missing or null.
        _showOnLaunch = getSettingsBoolean("show_on_launch", true);
        // Only geocode_url may be null. A missing required key throws, which makes ApiDeserializer
        // drop the api.
        if (_baseUrl == null || _siteId == null || _secret == null || _partnerName == null) {
            throw new IllegalArgumentException("missing base url, site id, secret or partner name");
        }
    }

    @Override
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider featureProvider,
                                        Registration registration) {
        // Builds a new client on each call with every setting as read.
        return new TritonClient(activity, featureProvider, registration, _baseUrl, _siteId, _secret, _partnerName,
                _geocodeUrl, _showOnLaunch);
    }
}
