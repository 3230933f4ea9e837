/*
 * Shows an image feature, configured by its alignment, size, fill-scaling and link fields, through
 * a StaticImageFragment. The container path and the selection path build identical arguments: the
 * feature itself under FEATURE and the host's current content area height under FULL_HEIGHT.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.StaticImageFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class StaticImage extends Feature {
    public int _align;
    public DetailDisplayType _contentDisplayType;
    public String _imageLink;
    public boolean _isScaleFill;
    public String _link;
    public int _size;

    public StaticImage() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
    }

    public StaticImage(int id, String title, FeatureType type, DisplayType displayType, String style, List<String> childIds, String imageUri, int viewType, DetailDisplayType detailDisplayType, int requiredAccountLevel, JsonObject settings) {
        super(id, title, type, displayType, style, childIds, imageUri, viewType, detailDisplayType, requiredAccountLevel, settings);
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featuresHost, boolean isInScroller) {
        // The height is read from the host at the moment the fragment is created, so a later
        // change in the content area is not reflected in these arguments.
        final int height = featuresHost.getContentAreaHeight();
        Fragment fragment = new StaticImageFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", height);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface featuresHost) {
        // External detail display is rejected with a log entry and nothing is shown; otherwise the
        // fragment is pushed through the host instead of being returned.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            final int height = featuresHost.getContentAreaHeight();
            Fragment fragment = new StaticImageFragment();
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavaren.wallaby.FEATURE", this);
            args.putInt("com.quavaren.wallaby.FULL_HEIGHT", height);
            fragment.setArguments(args);
            featuresHost.showFeatureFragment(this, fragment);
        } else {
            Log.e("StaticImage", "Static Image Feature cannot be used with external detail display type.");
        }
    }

}
