/*
 * Menu entry feature: selecting it asks the host to show the menu through showMenu, with no
 * fragment of its own, while all configuration passes through to EmptyFeature.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Special Feature that is a stand-in place-holder for the menu
 */

public class MenuButton extends EmptyFeature {

    @Override
    public final void onSelected(Context context, FeatureSupportInterface app) {
        app.showMenu();
    }

    /**
     * Because of throw null, calling this always raises a NullPointerException; instances come
     * from the eleven-argument constructor.
     */
    public MenuButton() {
        // Not supported.
        throw null;
    }

    public MenuButton(int id, String title, FeatureType featureType, DisplayType displayType, String groupTag, List<String> pathElements, String iconUrl, int color, DetailDisplayType detailDisplayType, int colorState, JsonObject feature) {
        super(id, title, featureType, displayType, groupTag, pathElements, iconUrl, color, detailDisplayType, colorState, feature);
    }
}
