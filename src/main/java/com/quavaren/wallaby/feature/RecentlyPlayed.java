/*
 * Feature for a list of recently played tracks, shown by RecentlyPlayedFragment either embedded in
 * a container or as a standalone screen. The public fields hold the list's settings and are not
 * read here. They travel with this instance into RecentlyPlayedFragment.newInstance.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

import java.util.List;

/**
 * Feature to provide a list of recently played tracks.
 */
@SuppressLint("ParcelCreator")
public class RecentlyPlayed extends Feature {

    public int _limit = 0;
    public String _show = null;
    public int _streamId = 0;
    public boolean _keepAds = false;
    public int _adsExpire = 0;
    public boolean _hasImage = false;
    public boolean _hasName = false;
    public boolean _hasInfo = false;
    public boolean _hasFavorite = false;
    public boolean _hasShare = false;
    public boolean _useTriton = false;
    public String _tritonMount = null;
    public boolean _roundedStyle = false;
    public String _alternateShareLink = null;

    /**
     * Passes the caller's embedded flag through, unlike onSelected, and does not check the detail
     * display type.
     */
    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface app, boolean embedded) {
        return RecentlyPlayedFragment.newInstance(this, embedded);
    }

    /**
     * External detail display is refused with an error log and nothing is shown. Otherwise the
     * host displays a non-embedded fragment.
     */
    @Override
    public final void onSelected(Context context, FeatureSupportInterface app) {

        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e("RecentlyPlayed", "Recently Played Feature cannot be used with external detail display type.");
            return;
        }

        app.showFeatureFragment(this, RecentlyPlayedFragment.newInstance(this, false));
    }

    /**
     * Because of throw null, calling this always raises a NullPointerException, leaving the
     * eleven-argument constructor as the way to build one.
     */
    public RecentlyPlayed() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
        // Not supported.
        throw null;
    }

    /**
     * Arguments go to Feature in the same positions, whatever their names here.
     */
    public RecentlyPlayed(int id, String title, FeatureType featureType, DisplayType displayType, String groupTitle, List<String> pathElements, String iconUrl, int iconTint, DetailDisplayType detailType, int orientation, JsonObject jsonFeature) {
        super(id, title, featureType, displayType, groupTitle, pathElements, iconUrl, iconTint, detailType, orientation, jsonFeature);
    }
}
