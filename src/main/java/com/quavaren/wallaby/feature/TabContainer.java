/*
 * Shows child features as tabs in a TabContainerFragment. The tab bar's placement, colors,
 * selection style, height and image or text display are read once from the feature settings into
 * final fields. prepareFragment asks the host for the features whose parent is this one and
 * bundles them with the container. Inside a scroller, an empty placeholder fragment is used
 * instead of nested tabs.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.TabContainerFragment;

import java.util.ArrayList;
import java.util.List;

public class TabContainer extends Feature {
    /**
     * Field initializers run after the Feature constructor returns, so they see the _settings and
     * _colors it was given; the two colors are derived from _colors._background and
     * _colors._highlight together with their settings.
     */
    public final boolean navAtTop = getSettingBoolean("subnav_location_top");
    public final int navBackgroundColor = getSettingColor(TabContainer.this._colors._background, "subnav_background");
    public final int navStyle = Feature.getSettingInt(TabContainer.this._settings, "subnav_select_style");
    public final int navSelectionColor = getSettingColor(TabContainer.this._colors._highlight, "subnav_select_color");
    public final boolean firstChildHidden = getSettingBoolean("hidden_first_child");
    /**
     * The start setting is one-based: a value of 3 selects index 2, and 0 or below clamps to 0,
     * while a hidden first child always starts at 0.
     */
    public final int initialChildIndex = firstChildHidden ? 0 : Math.max(Feature.getSettingInt(TabContainer.this._settings, "subnav_select_start") - 1, 0);
    public final int navHeight = Feature.getSettingInt(TabContainer.this._settings, "subnav_height");
    public final boolean imageShown = getSettingBoolean("show_image");
    /**
     * Text is always shown when images are off; with images on, it follows show_text.
     */
    public final boolean textShown = !imageShown || getSettingBoolean("show_text");
    /**
     * Only the exact string "fill" enables fill scaling, and a missing setting yields false
     * because equals is called on the literal.
     */
    public final boolean imageScaleFill = "fill".equals(Feature.getSettingString(TabContainer.this._settings, "image_scale"));

    public TabContainer(int id, String title, DisplayType displayType, String imageUri, List<String> childIds, String style, int viewType, DetailDisplayType detailDisplayType, int requiredAccountLevel, JsonObject settings) {
        super(id, title, FeatureType.TAB_CONTAINER, displayType, imageUri, childIds, style, viewType, detailDisplayType, requiredAccountLevel, settings);
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featureSupportInterface, boolean inScroller) {
        return inScroller ? EmptyFeatureFragment.newInstance(this) : prepareFragment(featureSupportInterface);
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        if (this._detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, prepareFragment(featureSupportInterface));
        } else {
            Log.e("TabContainer", "Tab Container Feature cannot be used with external detail display type.");
        }
    }

    public final TabContainerFragment prepareFragment(FeatureSupportInterface featureSupportInterface) {
        ArrayList featuresWithParent = featureSupportInterface.getFeaturesWithParent(this._id);
        TabContainerFragment tabContainerFragment = new TabContainerFragment();
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("com.quavaren.wallaby.FEATURE", this);
        // The children are placed in a new ArrayList for the bundle under the CONTENTS key.
        bundle.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", new ArrayList(featuresWithParent));
        tabContainerFragment.setArguments(bundle);
        return tabContainerFragment;
    }
}
