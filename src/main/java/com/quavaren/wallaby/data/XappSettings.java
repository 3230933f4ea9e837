/*
 * Holds four string settings read with Feature.getSettingString from a Gson object: two keys and
 * an ad network with its ad unit. Two instances are equal when all four strings match.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

public class XappSettings {
    public final String apiKey;
    public final String appKey;
    public final String dfpNetwork;
    public final String dfpAdUnit;

    public XappSettings(JsonObject jsonObject) {
        apiKey = Feature.getSettingString(jsonObject, "api_key");
        appKey = Feature.getSettingString(jsonObject, "app_key");
        dfpNetwork = Feature.getSettingString(jsonObject, "dfp_network");
        dfpAdUnit = Feature.getSettingString(jsonObject, "dfp_adunit");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XappSettings that = (XappSettings) o;

        // Each field is compared null-safely, so two null values count as equal and a null
        // compared with a non-null value does not.
        if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) return false;
        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) return false;
        if (dfpNetwork != null ? !dfpNetwork.equals(that.dfpNetwork) : that.dfpNetwork != null)
            return false;
        return dfpAdUnit != null ? dfpAdUnit.equals(that.dfpAdUnit) : that.dfpAdUnit == null;

    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals, with the multiplier of 31, and null
        // contributes 0, so equal settings always hash equally.
        int result = apiKey != null ? apiKey.hashCode() : 0;
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + (dfpNetwork != null ? dfpNetwork.hashCode() : 0);
        result = 31 * result + (dfpAdUnit != null ? dfpAdUnit.hashCode() : 0);
        return result;
    }
}
