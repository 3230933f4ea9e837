/*
 * Reads the feature's settings once, in the constructor, into final fields, turning the "items"
 * array into Item objects and dropping entries that are not objects or whose type is unknown. The
 * container path and selection both build the same form fragment, which gets this feature, with
 * its parsed fields, as a parcelable argument. Selection refuses the EXTERNAL detail display type
 * and then only logs.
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
import com.quavaren.wallaby.FormToEmailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A form whose answers are sent by email; its fragment builds the form from the feature's settings: "email" (the
 * address, or several separated by commas), "subject", "message" (the email's first lines), "button_text",
 * "modern_style" (material text fields) and "items", an array of objects with "type" (heading, text,
 * input_short, input_long or yes_no), "text" (the heading, the text, or the item's question) and "required".
 */
@SuppressLint("ParcelCreator")
public class FormToEmail extends Feature {

    private static final String TAG = "FormToEmail";

    /** The kinds of form items, by their "type" setting */
    public enum ItemType {
        HEADING("heading"),
        TEXT("text"),
        INPUT_SHORT("input_short"),
        INPUT_LONG("input_long"),
        YES_NO("yes_no");

        public final String _setting;

        ItemType(String setting) {
            _setting = setting;
        }

        public static ItemType forSetting(String setting) {
            if (setting != null) {
                // Trims and lower-cases with a fixed locale, so " INPUT_LONG " matches input_long
                // even on a device whose own locale would lower-case "I" differently, such as
                // Turkish.
                String value = setting.trim().toLowerCase(Locale.US);
                for (ItemType type : values()) {
                    if (type._setting.equals(value)) {
                        return type;
                    }
                }
            }
            // A null setting and an unmatched one both give null; the constructor then logs the
            // value and skips that item.
            return null;
        }

        /** Whether the item takes an answer. */
        public boolean isInput() {
            // HEADING and TEXT only show text, so they never take an answer and are never
            // required.
            return this == INPUT_SHORT || this == INPUT_LONG || this == YES_NO;
        }
    }

    /** One item of the form */
    public static class Item {
        public final ItemType _type;
        public final String _text;
        public final boolean _required;

        public Item(ItemType type, String text, boolean required) {
            _type = type;
            _text = text;
            _required = required;
        }
    }

    public final String _emailAddress;
    public final String _emailSubject;
    public final String _emailMessage;
    public final String _buttonText;
    public final boolean _isModernStyle;
    public final ArrayList<Item> _items;

    public FormToEmail(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                       String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                       JsonObject settings) {
        super(id, name, FeatureType.FORM_TO_EMAIL, displayType, image, deepLinks, userLevel, order, detailDisplayType,
                parent, settings);

        _emailAddress = getSettingString(_settings, "email");
        _emailSubject = getSettingString(_settings, "subject");
        _emailMessage = getSettingString(_settings, "message");
        _buttonText = getSettingString(_settings, "button_text");
        _isModernStyle = getSettingBoolean("modern_style");

        JsonArray items = getSettingArray("items");
        // Sized to the array, though skipped entries can leave the list shorter.
        _items = new ArrayList<>(items != null ? items.size() : 0);
        if (items != null) {
            for (JsonElement element : items) {
                // Strings, numbers and nulls in the array are skipped without a log, unlike
                // unknown types.
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject item = element.getAsJsonObject();
                ItemType type = ItemType.forSetting(getSettingString(item, "type"));
                if (type == null) {
                    Log.w(TAG, "Unknown form item type: " + getSettingString(item, "type"));
                    continue;
                }
                // The required flag is kept only for input items and defaults to false: a heading
                // with "required": true is stored as not required.
                _items.add(new Item(type, getSettingString(item, "text"),
                        type.isInput() && getSettingBoolean(item, "required", false)));
            }
        }
    }

    private Fragment createFragment() {
        final Fragment fragment = new FormToEmailFragment();
        final Bundle args = new Bundle(1);
        // The fragment gets this feature itself, and with it every parsed field, rather than the
        // raw settings.
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface support, boolean isInScroller) {
        // Ignores both arguments; each call gives a new fragment.
        return createFragment();
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface support) {
        // Any display type other than EXTERNAL shows the form inside the app; EXTERNAL only logs
        // an error and nothing is shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, createFragment());
        } else {
            Log.e(TAG, "Form To Email Feature cannot be used with external detail display type.");
        }
    }
}
