/*
 * A menu-type entry built from nothing but a title, whose selection reopens the actions dialog
 * through the callback.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import com.google.gson.JsonObject;

public class VoiceMenuItem extends EmptyFeature {

    public VoiceMenuItem(String title) {
        // The id is the title's hash code, so two items with equal titles share an id. A null
        // title throws a NullPointerException here.
        super(title.hashCode(), title, FeatureType.MENU_ITEM, DisplayType.MENU_ITEM,
                null, null, null, 0, DetailDisplayType.NONE, 0, new JsonObject());
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface callback) {

        // (Re)show the action dialog
        callback.showActionsDialog();
    }
}
