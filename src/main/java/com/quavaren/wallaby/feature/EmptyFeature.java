/*
 * Base for features with no content view of their own. The final fragmentForContainer always
 * returns EmptyFeatureFragment.newInstance(this), ignoring the supporter and dynamicSizing, so
 * subclasses such as CallPhoneNumber supply their behaviour through onSelected.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

public abstract class EmptyFeature extends Feature {
    public EmptyFeature() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
        // Not usable; instances are built with the full constructor
        throw null;
    }

    public EmptyFeature(int id, String name, FeatureType featureType, DisplayType displayType,
                        String imageUrl, List<String> tags, String container, int sortKey,
                        DetailDisplayType detailDisplayType, int listStyle,
                        JsonObject settings) {
        super(id, name, featureType, displayType, imageUrl, tags, container, sortKey,
              detailDisplayType, listStyle, settings);
    }

    /**
     * Declared final, so no subclass can give a container anything other than this placeholder.
     */
    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featureSupporter,
                                               boolean dynamicSizing) {
        return EmptyFeatureFragment.newInstance(this);
    }
}
