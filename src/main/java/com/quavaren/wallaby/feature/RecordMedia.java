/*
 * Feature that opens RecordMediaFragment for photo and video capture. Its public fields hold
 * directions, example media, duration, email fields, colors and the flags for saving videos or
 * photos. The fragment receives this instance as a Parcelable under the
 * "com.quavaren.wallaby.feature" argument key. fragmentForContainer and onSelected build it
 * identically. Only onSelected rejects external detail display and passes the fragment to the
 * host.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

import java.util.List;

/**
 * Used to launch a RecordMediaFragment
 */

@SuppressLint("ParcelCreator")
public class RecordMedia extends Feature {

    public String _directions;
    public String _photoExample = null;
    public String _videoExample = null;
    public int _duration = 0;
    public String _emailAddress = null;
    public String _emailSubject = null;
    public String _emailMessage = null;
    public String _disclaimer;
    public int _backgroundColor = 0;
    public ColorStateList _buttonTextColor = null;
    public int _foregroundColor = 0;
    public boolean _saveVideos = false;
    public boolean _savePhotos = false;

    /**
     * Builds a new fragment on each call and skips the detail display type check made by
     * onSelected.
     */
    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface app, boolean view) {
        Fragment fragment = new RecordMediaFragment();
        Bundle args = new Bundle(1);
        // Same argument key as onSelected, so the fragment gets identical arguments whichever path
        // created it.
        args.putParcelable("com.quavaren.wallaby.feature", this);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface app) {

        // External detail display is rejected with an error log, and no fragment is created.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e("RecordMedia", "Record Media Feature cannot be used with external detail display type.");
            return;
        }

        Fragment fragment = new RecordMediaFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", this);
        fragment.setArguments(args);

        app.showFeatureFragment(this, fragment);
    }

    /**
     * Because of throw null, calling this always raises a NullPointerException; only the
     * eleven-argument constructor builds usable instances.
     */
    public RecordMedia() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
        // Not supported.
        throw null;
    }

    public RecordMedia(int id, String title, FeatureType featureType, DisplayType displayType, String groupTitle, List<String> pathElements, String iconUrl, int iconTint, DetailDisplayType detailType, int orientation, JsonObject jsonFeature) {
        super(id, title, featureType, displayType, groupTitle, pathElements, iconUrl, iconTint, detailType, orientation, jsonFeature);
    }
}
