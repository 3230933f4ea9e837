/*
 * Describes a SoundCloud content feature whose public fields hold its client id and secret,
 * display options and player placement, and passes itself to a SoundCloudFragment for display. The
 * container path and the selection path both pack the feature as a Parcelable under the same
 * FEATURE key. They differ only in the IS_IN_SCROLLER flag, and the fragment reads its
 * configuration from those arguments.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SoundCloudFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SoundCloud extends Feature {
    public static final int SOUNDCLOUD_ORANGE = 0xFFFF3A00;
    public String _clientId;
    public String _clientSecret;
    public DetailDisplayType _contentDisplayType;
    public boolean _hasDate;
    public boolean _hasSetInfo;
    public boolean _hasShare;
    public int _limit;
    public int _logoColor;
    public String _permalink;
    public PlayerType _playerType;

    /**
     * Player placement; each constant carries a fixed integer returned by convert(), with ERROR as
     * 0, and REVERSEMAP is built over these constants.
     */
    public enum PlayerType implements EnumConverter<Integer> {
        ERROR(0),
        BOTTOM(1),
        TOP(2);

        private final int _value;

        PlayerType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }

        public static final ReverseEnumMap<PlayerType, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);
    }

    public SoundCloud() {
        // The no-argument form passes zero or null for every base field and leaves all SoundCloud
        // fields at their Java defaults.
        super(0, null, null, null, null, null, null, 0, null, 0, null);
    }

    public SoundCloud(int id, String title, FeatureType type, DisplayType displayType, String style, List<String> childIds, String imageUri, int viewType, DetailDisplayType detailDisplayType, int requiredAccountLevel, JsonObject settings) {
        super(id, title, type, displayType, style, childIds, imageUri, viewType, detailDisplayType, requiredAccountLevel, settings);
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featuresHost, boolean isInScroller) {
        Fragment fragment = new SoundCloudFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface features) {
        // External detail display is not supported, so that case only logs an error and shows
        // nothing. Every other type opens the fragment with IS_IN_SCROLLER fixed to false.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            Fragment fragment = new SoundCloudFragment();
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavaren.wallaby.FEATURE", this);
            args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
            fragment.setArguments(args);
            features.showFeatureFragment(this, fragment);
        } else {
            Log.e("SoundCloud", "SoundCloud Feature cannot be used with external detail display type.");
        }
    }

}
