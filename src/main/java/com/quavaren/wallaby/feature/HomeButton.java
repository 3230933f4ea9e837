/*
 * Feature subtype built on EmptyFeature that overrides only selection handling; both constructors
 * pass their arguments straight through to the parent.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

// Selecting this feature routes the user to the home screen.
public class HomeButton extends EmptyFeature {

    public HomeButton() {}
    public HomeButton(int id, String header, FeatureType featureType, DisplayType displayType, String description, List<String> applicableIds, String iconUrl, int sortOrder, DetailDisplayType detailDisplayType, int cacheDuration, JsonObject rawFeatureData) {
        super(id, header, featureType, displayType, description, applicableIds, iconUrl, sortOrder, detailDisplayType, cacheDuration, rawFeatureData);
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface containingActivity) {
        // Ignores the context and the detail display type and leaves all navigation to the
        // activity's showHome.
        containingActivity.showHome();
    }

}
