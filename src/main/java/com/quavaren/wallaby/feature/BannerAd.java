/*
 * Reads a banner ad's configuration once, at construction, into final fields: the provider code
 * mapped to AdProvider, the provider_settings object, the refresh rate, the height and a separate
 * content display type. onSelected and fragmentForContainer each hand this feature to a new
 * BannerAdFragment under com.quavaren.wallaby.feature. onSelected does so only when the detail
 * display type is not EXTERNAL and otherwise logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.BannerAdFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {
    public BannerAd(int id, String name, DisplayType displayType, String imageUrl,
                    List<String> tags, String container, int sortKey,
                    DetailDisplayType detailDisplayType, int listStyle,
                    JsonObject settings) {
        super(id, name, FeatureType.BANNER_AD, displayType, imageUrl, tags,
              container, sortKey, detailDisplayType, listStyle, settings);

        int providerInt = getSettingInt(_settings, "provider");
        // Looks the integer provider code up in AdProvider.REVERSEMAP; each constant exposes its
        // code through convert().
        _adProvider = AdProvider.REVERSEMAP.get(providerInt);
        _providerSettings = getSettingObject("provider_settings");
        _refreshRate = getSettingInt(_settings, "refresh_rate");
        _height = getSettingInt(_settings, "height");

        // Parsed separately from _detailDisplayType, which is the value onSelected checks.
        _contentDisplayType =
                DetailDisplayType.getForValue(getSettingInt(_settings, "content_display_type"));
    }

    @Override
    public final void onSelected(Context host, FeatureSupportInterface featureSupporter) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            Fragment fragment = new BannerAdFragment();
            Bundle arguments = new Bundle(1);
            arguments.putParcelable("com.quavaren.wallaby.feature", this);
            fragment.setArguments(arguments);
            featureSupporter.showFeatureFragment(this, fragment);
        } else {
            Log.e("BannerAd", "Banner Ad Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featureSupporter, boolean dynamicSizing) {
        Fragment fragment = new BannerAdFragment();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("com.quavaren.wallaby.feature", this);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Numeric provider codes are GOOGLE 1, OPEN_X 2 and LIVE_247 3; convert() returns the code
     * boxed as an Integer, matching the map's key type.
     */
    public enum AdProvider implements EnumConverter {
        GOOGLE(1),
        OPEN_X(2),
        LIVE_247(3),
        ;

        public static final ReverseEnumMap<AdProvider, Integer> REVERSEMAP =
                new ReverseEnumMap<>(AdProvider.class);

        private final int _value;

        AdProvider(int value) {
            _value = value;
        }

        @Override
        public final Object convert() {
            return _value;
        }
    }

    public final AdProvider _adProvider;
    public final JsonObject _providerSettings;
    public final int _refreshRate;
    public final int _height;

    public final DetailDisplayType _contentDisplayType;
}
