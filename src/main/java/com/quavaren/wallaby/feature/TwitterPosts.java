/*
 * Shows a feature as a scrolling list in a TwitterPostListFragment, either as a detail screen when
 * the feature is selected or embedded in a container. Both paths build the fragment the same way:
 * a two-entry Bundle carries the feature itself as a Parcelable under the FEATURE key and an
 * in-scroller flag. The fragment reads everything it needs from that parcelled feature. This
 * constructor only forwards to Feature and sets none of the fields declared here.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TwitterPostListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for a feature with Twitter posts in a scrolling list
 */
@SuppressLint("ParcelCreator")
public class TwitterPosts extends Feature {

    /**
     * Opaque blue built from red 85, green 172 and blue 238; Color.rgb always sets alpha to 255.
     */
    public static final int TWITTER_BLUE = Color.rgb(85, 172, 238);

    public boolean _hasPosting;
    public int _birdColor;
    public int _linkColor;
    public ArrayList<String> _handles;
    public DetailDisplayType _contentDisplayType;
    public boolean _showReplies;
    public int _limit;

    public TwitterPosts(int id, @NonNull String name, @NonNull FeatureType featureType, @NonNull DisplayType displayType,
                        String description, List<String> categories, String imageUrl, int rank,
                        @NonNull DetailDisplayType detailDisplayType, int version, JsonObject settings) {
        super(id, name, featureType, displayType, description, categories, imageUrl, rank, detailDisplayType, version, settings);
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface callback) {

        // The list can only be shown inside the app, so the EXTERNAL type shows nothing and just
        // logs an error. The selection path always passes false for the scroller flag, because the
        // list is the detail screen.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            Fragment fragment = new TwitterPostListFragment();
            // Capacity 2 matches the two keys put below.
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavaren.wallaby.FEATURE", this);
            args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
            fragment.setArguments(args);
            callback.showFeatureFragment(this, fragment);
        } else {
            Log.e("TwitterPosts", "Twitter Posts Feature cannot be used with external detail display type.");
        }
    }

    /**
     * Unlike onSelected, this path does not check the detail display type. It passes the caller's
     * inScroller flag through unchanged.
     */
    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface callback, boolean inScroller) {
        Fragment fragment = new TwitterPostListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", inScroller);
        fragment.setArguments(args);
        return fragment;
    }
}
