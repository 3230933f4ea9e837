/*
 * Presents the features whose parent is this container as a set of buttons. The constructor parses
 * the optional list_view and tile_view settings objects into ListViewSettings and
 * TileViewSettings, picks which view is the default and reads the row and tile layout flags.
 * prepareFragment packs this feature, its child features from the supporter and a horizontal flag
 * into a new ButtonContainerFragment. onSelected shows that fragment, and fragmentForContainer
 * returns it for fixed sizing; under dynamic sizing only a single-line tile view gets real
 * content.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {
    public ButtonContainer(int id, String name, DisplayType displayType, String imageUrl,
                           List<String> tags, String container, int sortKey,
                           DetailDisplayType detailDisplayType, int listStyle,
                           JsonObject settings) {
        super(id, name, FeatureType.BUTTON_CONTAINER, displayType, imageUrl, tags,
                container, sortKey, detailDisplayType, listStyle, settings);

        JsonObject listViewJson = getSettingObject("list_view");
        JsonObject tileViewJson = getSettingObject("tile_view");
        String defaultViewType = getSettingString(_settings, "default_view");
        // With default_view missing or set to "list_view", the list is the default only if
        // list_view exists; any other value makes the list the default only when tile_view is
        // missing. E.g. default "tile_view" with only list_view present gives true. With neither
        // object present, the first case gives false and the second true.
        if (defaultViewType == null || "list_view".equals(defaultViewType)) {
            _isListViewDefault = listViewJson != null;
        } else {
            _isListViewDefault = tileViewJson == null;
        }

        if (listViewJson != null) {
            Position textPosition;
            // A missing title_place leaves textPosition null, which ListViewSettings reads as no
            // text; present values go through Position.REVERSEMAP, whose constants carry "left",
            // "center" and "right".
            if (listViewJson.has("title_place")) {
                String textPositionString = getSettingString(listViewJson, "title_place");
                textPosition = Position.REVERSEMAP.get(textPositionString);
            } else {
                textPosition = null;
            }

            Position imagePosition;
            if (listViewJson.has("image_place")) {
                String imagePositionString = getSettingString(listViewJson, "image_place");
                imagePosition = Position.REVERSEMAP.get(imagePositionString);
            } else {
                imagePosition = null;
            }

            String imageScaleString = getSettingString(listViewJson, "image_scale");
            // Only the exact string "fill" turns on fill scaling; a missing image_scale or any
            // other value gives false.
            boolean scaleFill = "fill".equals(imageScaleString);

            _listViewSettings = new ListViewSettings(textPosition, imagePosition, scaleFill);
        } else {
            _listViewSettings = null;
        }

        if (tileViewJson != null) {
            Position textPosition = null;

            if (tileViewJson.has("image_scale")) {
                // Found image_scale, ergo this has an image as well as text
                if (tileViewJson.has("title_place")) {
                    String titlePlaceString = getSettingString(tileViewJson, "title_place");
                    textPosition = Position.REVERSEMAP.get(titlePlaceString);
                }

                String imageScaleString = getSettingString(tileViewJson, "image_scale");
                boolean scaleFill = "fill".equals(imageScaleString);
                // This constructor marks the tile as having an image; the text-only one below sets
                // both hasImage and isScaleFill to false.
                _tileViewSettings = new TileViewSettings(textPosition, scaleFill);
            } else {
                // Found no image_scale, ergo this has only text

                if (tileViewJson.has("title_place")) {
                    String titlePlaceString = getSettingString(tileViewJson, "title_place");
                    textPosition = Position.REVERSEMAP.get(titlePlaceString);
                }
                _tileViewSettings = new TileViewSettings(textPosition);
            }
        } else {
            _tileViewSettings = null;
        }

        _rowHeight = getSettingInt(_settings, "row_height");
        _softenOverlay = getSettingBoolean("soften_overlay");
        _imagePadded = getSettingBoolean("image_padded");
        // Unlike the other flags, tile_view_square is read through the overload that takes a
        // fallback, given here as true.
        _tileViewSquare = getSettingBoolean(_settings, "tile_view_square", true);
        _tileViewNumberAcross = getSettingInt(_settings, "tile_view_number_across");
        _tileViewSingleLine = getSettingBoolean("tile_view_single_line");
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featureSupporter,
                                               boolean dynamicSizing) {
        // Fixed sizing always gets the full fragment; dynamic sizing gets a horizontal one only
        // for a tile view flagged single-line, and otherwise an EmptyFeatureFragment placeholder.
        if (!dynamicSizing) {
            return prepareFragment(featureSupporter, false);
        } else if (_tileViewSettings != null && _tileViewSingleLine) {
            return prepareFragment(featureSupporter, true);
        } else {
            return EmptyFeatureFragment.newInstance(this);
        }
    }

    @Override
    public final void onSelected(Context host, FeatureSupportInterface featureSupporter) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupporter.showFeatureFragment(this, prepareFragment(featureSupporter, false));
        } else {
            Log.e("ButtonContainer", "Button Container Feature cannot be used with external detail display type.");
        }
    }

    /**
     * horizontal is stored under the IN_SCROLLER key, while the feature goes under FEATURE and the
     * children under CONTENTS.
     */
    public final ButtonContainerFragment prepareFragment(FeatureSupportInterface featureSupporter,
                                                         boolean horizontal) {
        // Looked up on every call from this container's _id.
        ArrayList<Feature> containedFeatures = featureSupporter.getFeaturesWithParent(_id);
        ButtonContainerFragment fragment = new ButtonContainerFragment();
        Bundle arguments = new Bundle(3);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", this);
        arguments.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", containedFeatures);
        arguments.putBoolean("com.quavaren.wallaby.IN_SCROLLER", horizontal);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Maps the position strings used in the settings to constants; convert() returns the string
     * that REVERSEMAP is queried with.
     */
    public enum Position implements EnumConverter {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right"),
        ;

        public static final ReverseEnumMap<Position, String> REVERSEMAP =
                new ReverseEnumMap<>(Position.class);

        private final String _value;

        Position(String value) {
            _value = value;
        }

        @Override
        public final Object convert() {
            return _value;
        }
    }

    /**
     * hasText and hasImage are true exactly when the matching position is non-null.
     */
    public static class ListViewSettings {
        public final boolean hasImage;
        @Nullable
        public final Position imagePosition;
        public final boolean hasText;
        @Nullable
        public final Position textPosition;
        public final boolean isScaleFill;

        public ListViewSettings(@Nullable Position textPosition,
                                @Nullable Position imagePosition,
                                boolean scaleFill) {
            this.textPosition = textPosition;
            hasText = textPosition != null;
            this.imagePosition = imagePosition;
            hasImage = imagePosition != null;
            isScaleFill = scaleFill;
        }
    }

    /**
     * Comes in two shapes: with an image (hasImage true, scaling as given) or text only (hasImage
     * and isScaleFill false); either way hasText tracks a non-null textPosition.
     */
    public static class TileViewSettings {
        public final boolean hasImage;
        public final boolean hasText;
        @Nullable
        public final Position textPosition;
        public final boolean isScaleFill;

        public TileViewSettings(@Nullable Position textPosition, boolean scaleFill) {
            this.textPosition = textPosition;
            hasText = textPosition != null;
            hasImage = true;
            isScaleFill = scaleFill;
        }

        public TileViewSettings(@Nullable Position textPosition) {
            this.textPosition = textPosition;
            hasText = textPosition != null;
            hasImage = isScaleFill = false;
        }
    }

    /**
     * May be true while _listViewSettings is null, e.g. when neither view object was configured
     * and default_view names another view.
     */
    public final boolean _isListViewDefault;
    @Nullable
    public ListViewSettings _listViewSettings;
    @Nullable
    public TileViewSettings _tileViewSettings;
    public final int _rowHeight;
    public final boolean _softenOverlay;
    public final boolean _imagePadded;
    public final boolean _tileViewSquare;
    public final int _tileViewNumberAcross;
    public final boolean _tileViewSingleLine;
}
