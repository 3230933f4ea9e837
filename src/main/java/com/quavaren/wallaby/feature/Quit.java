/*
 * Feature whose selection hands control to the host's quit method, with no fragment or checks. Its
 * configuration is passed unchanged to EmptyFeature by the eleven-argument constructor.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Special Feature that quits the app.
 */

@SuppressLint("ParcelCreator")
public class Quit extends EmptyFeature {

    @Override
    public final void onSelected(Context context, FeatureSupportInterface app) {
        app.quit();
    }

    /**
     * Because of throw null, calling this always raises a NullPointerException; only the
     * eleven-argument constructor produces instances.
     */
    public Quit() {
        // Not supported.
        throw null;
    }

    public Quit(int id, String title, FeatureType featureType, DisplayType displayType, String groupTag, List<String> pathElements, String iconUrl, int color, DetailDisplayType detailDisplayType, int colorState, JsonObject feature) {
        super(id, title, featureType, displayType, groupTag, pathElements, iconUrl, color, detailDisplayType, colorState, feature);
    }
}
