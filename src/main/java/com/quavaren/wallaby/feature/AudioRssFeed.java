/*
 * Extends the RSS feed feature with podcast settings read once at construction: skip lengths, Auto
 * exclusion and Pelrorio settings. Its content is an AudioRssFeedFragment that receives this
 * feature and the scroller flag as arguments.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.data.PelrorioSettings;

import java.util.List;

/**
 * A podcast: an RSS feed (content_type 3) whose media items are audio episodes. Adds rewind_skip / forward_skip
 * (seconds, 15 by default), exclude_from_auto (hidden from Android Auto) and "pelrorio" (voice ad settings with
 * their "limit").
 */
@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {

    public final int _rewindSkip;
    public final int _forwardSkip;
    public final boolean _excludeFromAuto;
    public final PelrorioSettings _pelrorioSettings;

    public AudioRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                        String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                        JsonObject settings) {
        super(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        final int rewind = getSettingInt(_settings, "rewind_skip");
        // Any value that is not positive falls back to 15 seconds. For example, -5 or 0 gives 15,
        // while 30 stays 30. The forward skip below follows the same rule.
        _rewindSkip = rewind > 0 ? rewind : 15;
        final int forward = getSettingInt(_settings, "forward_skip");
        _forwardSkip = forward > 0 ? forward : 15;
        _excludeFromAuto = getSettingBoolean("exclude_from_auto");
        final JsonObject pelrorio = getSettingObject("pelrorio");
        // The Pelrorio limit is read from inside the "pelrorio" object itself, unlike Preroll,
        // which passes its top-level limit. Without that object the settings stay null.
        _pelrorioSettings = pelrorio != null ? new PelrorioSettings(pelrorio, getSettingInt(pelrorio, "limit")) : null;
    }

    @Override
    public Fragment createContentFragment(boolean isInScroller) {
        final Fragment fragment = new AudioRssFeedFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        // The flag travels beside the feature, so the fragment gets both from its arguments.
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }
}
