/*
 * Displays a container feature by gathering the features whose parent id is this one and handing
 * them, with the container itself, to a ScrollingContainerFragment. When the container is placed
 * inside a scroller it yields an empty placeholder instead. Selecting it opens the full container
 * unless its detail display type is EXTERNAL.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class ScrollingContainer extends Feature {

    public ScrollingContainer(final int id, final String name, final FeatureType type,
                              final DisplayType displayType, final String iconName, final List<String> children,
                              final String parentName, final int parentId, final DetailDisplayType detailDisplayType,
                              final int position, final JsonObject settings) {
        super(id, name, type, displayType, iconName, children, parentName, parentId,
                detailDisplayType, position, settings);
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface activity, boolean isInScroller) {
        if (isInScroller) {
            // Inside a scroller, show an empty placeholder instead of nesting another container.
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return prepareFragment(activity);
        }
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface activity) {
        // An EXTERNAL detail display type is rejected with a logged error, and nothing is shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            activity.showFeatureFragment(this, prepareFragment(activity));
        } else {
            Log.e("ScrollingContainer", "Scrolling Container Feature cannot be used with external detail display type.");
        }
    }

    /**
     * Child features are looked up from the activity by this container's _id each time a fragment
     * is built. This container and that list both go into the fragment's arguments as Parcelables.
     */
    public final ScrollingContainerFragment prepareFragment(FeatureSupportInterface activity) {
        final ArrayList<Feature> subfeatures = activity.getFeaturesWithParent(_id);
        final ScrollingContainerFragment fragment = new ScrollingContainerFragment();
        // Capacity 2 for the feature and the contents list.
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", subfeatures);
        fragment.setArguments(args);
        return fragment;
    }

}
