/*
 * Fallback feature for a type the app does not recognize. Selecting it does nothing, and any
 * container gets an EmptyFeatureFragment for it. This lets the entry still take its place in a
 * layout without showing content.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * Class for an unrecognized feature type that does nothing on click.
 */
@SuppressLint("ParcelCreator")
public class UnknownFeature extends Feature {

    public UnknownFeature(int id, @NonNull String name, @NonNull FeatureType featureType, @NonNull DisplayType displayType,
                          String description, List<String> categories, String imageUrl, int rank,
                          @NonNull DetailDisplayType detailDisplayType, int version, JsonObject settings) {
        super(id, name, featureType, displayType, description, categories, imageUrl, rank, detailDisplayType, version, settings);
    }

    /**
     * Selection is a no-op: no fragment, dialog or log entry is produced.
     */
    @Override
    public final void onSelected(Context context, FeatureSupportInterface callback) {

    }

    /**
     * Both arguments are ignored; the placeholder fragment depends only on this feature.
     */
    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featureSupporter, boolean dynamicSizing) {
        return EmptyFeatureFragment.newInstance(this);
    }
}
