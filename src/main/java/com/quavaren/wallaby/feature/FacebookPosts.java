/*
 * Feature that shows posts in a FacebookPostListFragment, either embedded in a container or opened
 * on its own when selected. Both paths put this feature, as a Parcelable, and a scroller flag into
 * the fragment's arguments, so the fragment can read back the settings held in the public fields
 * at the end of the class.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class FacebookPosts extends Feature {

    public static final int FACEBOOK_BLUE = Color.rgb(59, 89, 152);

    public FacebookPosts() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
        // Not supported.
        throw null;
    }

    public FacebookPosts(int id, String header, FeatureType featureType, DisplayType displayType, String description, List<String> applicableIds, String iconUrl, int sortOrder, DetailDisplayType detailDisplayType, int cacheDuration, JsonObject rawFeatureData) {
        super(id, header, featureType, displayType, description, applicableIds, iconUrl, sortOrder, detailDisplayType, cacheDuration, rawFeatureData);
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface containingActivity, boolean isInScrollingList) {
        Fragment frag = new FacebookPostListFragment();
        // Capacity 2 matches the two argument entries; isInScrollingList tells the fragment
        // whether it sits inside a scrolling list.
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("com.quavaren.wallaby.FEATURE", this);
        bundle.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScrollingList);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface containingActivity) {
        // EXTERNAL cannot host this feature, so that case only logs an error and shows nothing;
        // any other type opens the list on its own, hence the false scroller flag.
        if (this._detailDisplayType != DetailDisplayType.EXTERNAL) {
            Fragment frag = new FacebookPostListFragment();
            Bundle bundle = new Bundle(2);
            bundle.putParcelable("com.quavaren.wallaby.FEATURE", this);
            bundle.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
            frag.setArguments(bundle);
            containingActivity.showFeatureFragment(this, frag);
        } else {
            Log.e("FacebookPosts", "Facebook Posts Feature cannot be used with external detail display type.");
        }
    }

    public ArrayList<String> _handles;
    public int _limit;
    public int _logoColor;
    public boolean _hasPosting;
    public Feature.DetailDisplayType _contentDisplayType;
}
