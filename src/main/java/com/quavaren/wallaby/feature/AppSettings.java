package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The app settings screen (see {@link AppSettingsCommon}); "push_subscriptions" offers the push topics.
 */
@SuppressLint("ParcelCreator")
public class AppSettings extends AppSettingsCommon {

    public AppSettings(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                       String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                       JsonObject settings) {
        super(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public final AppSettings getAppSettings() {
        return this;
    }

    /** Whether the user can choose push topics: the setting is on and the app has push messaging. */
    public final boolean hasSubscriptions(FeatureSupportInterface support) {
        return getSettingBoolean("push_subscriptions") && support.hasPushMessaging();
    }
}
