/*
 * Parses an audio player feature's settings in the constructor into final fields: the streams, the
 * layout, the extra buttons, the option flags and the colors. Both display paths,
 * fragmentForContainer and onSelected, go through createFragment. It hands this feature to a new
 * AudioPlayerFragment as a Parcelable argument.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * The live audio player: its streams ("streams", see {@link Stream}), its layout ("player_size": a {@link PlayerSize}
 * ordinal), its extra buttons ("buttons": [{"type": 1 select stream, 2 buy, 3 mute, 4 song info, 5 voice, "icon": n}])
 * and options (favorite, share, autoplay, center_play_button, embed_ads and the album_art_background,
 * play_background_color and section_padding_color colors).
 */
@SuppressLint("ParcelCreator")
public class AudioPlayer extends Feature {

    private static final String TAG = "AudioPlayer";

    /** The stream quality the user chose in the app settings. */
    public enum StreamQuality {
        DEFAULT, HIGH, LOW
    }

    /** The player's layouts, by their "player_size" value. */
    public enum PlayerSize {
        /**
         * Order matters because "player_size" is an ordinal: inserting or reordering constants
         * changes which layout existing configs select. For example, 13 maps to FULL_SCREEN.
         */
        SMALL,
        MEDIUM,
        SMALL_WITH_ALBUM_ART,
        MEDIUM_WITH_ALBUM_ART_ON_TOP,
        LARGE_WITH_ALBUM_ART_ON_TOP,
        MEDIUM_WITH_ALBUM_ART,
        LARGE_WITH_ALBUM_ART,
        MEDIUM_WITH_BUTTONS,
        LARGE,
        SMALL_V5,
        MEDIUM_V5,
        LARGE_V5,
        SMALL_V5_WITH_ALBUM_ART,
        FULL_SCREEN
    }

    /**
     * One extra control button, holding its type code and icon number exactly as read from the
     * settings, without any check.
     */
    public static class AudioPlayerButton {
        public final int type;
        public final int icon;

        public AudioPlayerButton(int type, int icon) {
            this.type = type;
            this.icon = icon;
        }
    }

    public final ArrayList<Stream> _streams;
    public final PlayerSize _playerSize;
    public final ArrayList<AudioPlayerButton> _buttons;
    public final boolean _hasFavorite;
    public final boolean _hasShare;
    public final boolean _isAutoplay;
    public final boolean _isPlayButtonCentered;
    public final boolean _embedAds;
    public final int _albumArtBackgroundColor;
    /** The color behind the play button of the v5 and full screen players; 0: none. */
    public final int playBackgroundColor;
    /**
     * Defaults to the feature's background color, as _albumArtBackgroundColor does.
     */
    public final int sectionPaddingColor;

    public AudioPlayer(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                       String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                       JsonObject settings) {
        super(id, name, FeatureType.AUDIO_PLAYER, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                parent, settings);

        // Only object entries become Streams. Other elements are skipped silently, and a missing
        // array leaves an empty list.
        final JsonArray streams = getSettingArray("streams");
        _streams = new ArrayList<>(streams != null ? streams.size() : 0);
        if (streams != null) {
            for (JsonElement element : streams) {
                if (element instanceof JsonObject) {
                    _streams.add(new Stream(element.getAsJsonObject()));
                }
            }
        }

        final int size = getSettingInt(_settings, "player_size");
        final PlayerSize[] sizes = PlayerSize.values();
        // Out-of-range values such as -1 or 14 fall back to SMALL instead of failing.
        _playerSize = size >= 0 && size < sizes.length ? sizes[size] : PlayerSize.SMALL;

        final JsonArray buttons = getSettingArray("buttons");
        _buttons = new ArrayList<>(buttons != null ? buttons.size() : 0);
        if (buttons != null) {
            for (JsonElement element : buttons) {
                // Non-object entries in "buttons" are skipped.
                if (element instanceof JsonObject) {
                    _buttons.add(new AudioPlayerButton(getSettingInt(element.getAsJsonObject(), "type"),
                            getSettingInt(element.getAsJsonObject(), "icon")));
                }
            }
        }

        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _isAutoplay = getSettingBoolean("autoplay");
        _isPlayButtonCentered = getSettingBoolean("center_play_button");
        _embedAds = getSettingBoolean("embed_ads");
        // The album art background and the section padding default to the feature's background
        // color, while the play background defaults to 0, meaning none.
        _albumArtBackgroundColor = getSettingColor(_colors._background, "album_art_background");
        playBackgroundColor = getSettingColor(0, "play_background_color");
        sectionPaddingColor = getSettingColor(_colors._background, "section_padding_color");
    }

    private Fragment createFragment() {
        final Fragment fragment = new AudioPlayerFragment();
        final Bundle args = new Bundle(1);
        // The feature travels as a Parcelable argument, so the fragment can be recreated from its
        // arguments alone.
        args.putParcelable("com.quavaren.wallaby.feature", this);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface support, boolean isInScroller) {
        // isInScroller is ignored: the same kind of fragment is returned in both cases.
        return createFragment();
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface support) {
        // An EXTERNAL detail display type is not handled: the code logs an error and shows
        // nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, createFragment());
        } else {
            Log.e(TAG, "Audio Player Feature cannot be used with external detail display type.");
        }
    }
}
