/*
 * Reads this registration api's settings, requiring api_key and account_id. It passes them, with
 * the optional attribute pair, domain list and launch flag, to a new AptivadaClient when the
 * Registration feature asks for a client.
 */
package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.registration.AptivadaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

import java.util.ArrayList;

/**
 * Aptivada sign-in: settings {"api_key", "account_id", "reg_attribute_key", "reg_attribute_value", "domains"
 * (hosts whose links get the user's id), "show_on_launch"}.
 */
public class Aptivada extends Api implements RegistrationApi {

    public final String _apiKey;
    public final String _accountId;
    public final String _regAttributeKey;
    public final String _regAttributeValue;
    public final ArrayList<String> _domains;
    public final boolean _showOnLaunch;

    public Aptivada(JsonObject json) {
        super(ApiType.APTIVADA, json);
        _apiKey = getSettingString("api_key");
        _accountId = getSettingString("account_id");
        _regAttributeKey = getSettingString("reg_attribute_key");
        _regAttributeValue = getSettingString("reg_attribute_value");
        // show_on_launch defaults to true when it is missing or null.
        _showOnLaunch = getSettingsBoolean("show_on_launch", true);
        // The check runs after the strings are read, and throwing makes ApiDeserializer drop the
        // api. The attribute key and value may stay null.
        if (_apiKey == null || _accountId == null) {
            throw new IllegalArgumentException("missing api key or account id");
        }
        JsonElement domains = _settings.get("domains");
        // A "domains" value that is missing, null or not an array leaves _domains null, not empty.
        if (domains instanceof JsonArray) {
            _domains = new ArrayList<>();
            for (JsonElement domain : domains.getAsJsonArray()) {
                // Elements are read with getAsString, so numeric entries become their text.
                _domains.add(domain.getAsString());
            }
        } else {
            _domains = null;
        }
    }

    @Override
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider featureProvider,
                                        Registration registration) {
        // Builds a new client on each call and passes every setting as read, null optional ones
        // included.
        return new AptivadaClient(activity, featureProvider, registration, _apiKey, _accountId, _regAttributeKey,
                _regAttributeValue, _domains, _showOnLaunch);
    }
}
