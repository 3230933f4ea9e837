/*
 * Resolves a feature's colors from its settings once, at construction. Each color falls back
 * through a chain of related colors down to black or white, and the button and button-text
 * ColorStateLists are built from the results. Static helpers derive faded variants (disabled,
 * hint, border), list dividers and button tints from any color. writeToParcel writes the ten ints
 * and then the two state lists, and the Parcel constructor reads them back in the same order, so
 * the two must change together.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.widget.TextViewCompat;

import com.google.gson.JsonObject;
import com.radio.station.WAVA.FM.R;

/**
 * The colors of a feature, read from its settings (hex strings without '#'): section_text (foreground),
 * section_color (background), section_header, highlight_color, section_title_text / section_title_color (the title
 * bar), button_normal / _disabled / _pressed / _selected (buttons and tinted icons) and button_text_normal /
 * _disabled / _pressed / _selected (text on buttons). A missing color falls back to a related one, so none is null.
 */
public class FeatureColors implements Parcelable {

    private static final String TAG = "FeatureColors";

    /** Where a list row shows its image: the divider leaves that side free. */
    public enum ImagePosition {
        NONE, LEFT, RIGHT
    }

    public static final TypedValue TYPED_VALUE = new TypedValue();

    public static final Creator<FeatureColors> CREATOR = new Creator<FeatureColors>() {
        @Override
        public FeatureColors createFromParcel(Parcel in) {
            return new FeatureColors(in);
        }

        @Override
        public FeatureColors[] newArray(int size) {
            return new FeatureColors[size];
        }
    };

    /**
     * Boxed, but never null: both constructors assign a resolved int to every field, and
     * writeToParcel unboxes them.
     */
    public final Integer _foreground;
    public final Integer _background;
    public final Integer _header;
    public final Integer _highlight;
    public final Integer _titleText;
    public final Integer _titleBackground;
    public final Integer _buttonNormal;
    public final Integer _buttonDisabled;
    public final Integer _buttonPressed;
    public final Integer _buttonSelected;
    public final ColorStateList _buttonBackground;
    public final ColorStateList _buttonText;

    public FeatureColors(JsonObject settings) {
        // The fallback chain runs like this: header falls back to foreground, highlight and title
        // text to header, title background to background, and button_normal to foreground. For
        // example, settings with only section_text "FF0000" make the header, highlight, title text
        // and normal button red, while the background and title background stay white.
        _foreground = color(settings, "section_text", Color.BLACK);
        _background = color(settings, "section_color", Color.WHITE);
        _header = color(settings, "section_header", _foreground);
        _highlight = color(settings, "highlight_color", _header);
        _titleText = color(settings, "section_title_text", _header);
        _titleBackground = color(settings, "section_title_color", _background);
        _buttonNormal = color(settings, "button_normal", _foreground);
        // The disabled default is the normal color at 38% of its alpha. For example, opaque
        // 0xFF112233 becomes 0x61112233, since 255 × 0.38 rounds to 97.
        _buttonDisabled = color(settings, "button_disabled", applyAlphaToColor(_buttonNormal, 0.38F));
        _buttonPressed = color(settings, "button_pressed", _buttonNormal);
        _buttonSelected = color(settings, "button_selected", _buttonNormal);
        _buttonBackground = createColorStateList(_buttonNormal, _buttonDisabled, _buttonPressed, _buttonSelected);
        // Button text defaults to the section background. Default buttons therefore draw
        // background-colored text on a foreground-colored fill.
        final int textNormal = color(settings, "button_text_normal", _background);
        _buttonText = createColorStateList(textNormal,
                color(settings, "button_text_disabled", applyAlphaToColor(textNormal, 0.38F)),
                color(settings, "button_text_pressed", textNormal),
                color(settings, "button_text_selected", textNormal));
    }

    /**
     * Must read in exactly the order writeToParcel writes.
     */
    FeatureColors(Parcel in) {
        _foreground = in.readInt();
        _background = in.readInt();
        _header = in.readInt();
        _highlight = in.readInt();
        _titleText = in.readInt();
        _titleBackground = in.readInt();
        _buttonNormal = in.readInt();
        _buttonDisabled = in.readInt();
        _buttonPressed = in.readInt();
        _buttonSelected = in.readInt();
        _buttonBackground = ColorStateList.CREATOR.createFromParcel(in);
        _buttonText = ColorStateList.CREATOR.createFromParcel(in);
    }

    private static int color(JsonObject settings, String name, int defaultValue) {
        // Settings hold hex without '#', so one is prepended. "FF0000" parses as opaque red and
        // "80FF0000" as red at about half alpha. An unparsable value is logged and the default is
        // used.
        final String value = Feature.getSettingString(settings, name);
        if (value != null && !value.isEmpty()) {
            try {
                return Color.parseColor("#" + value);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color " + name + ": " + value);
            }
        }
        return defaultValue;
    }

    /** A new background for a button: the button colors by state. */
    public final Drawable getButtonBackgroundDrawable() {
        // StateListDrawable uses the first state that matches, so disabled wins over pressed, and
        // pressed wins over selected. The wildcard has to come last to act as the normal fallback.
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(_buttonDisabled));
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(_buttonPressed));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_buttonSelected));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(_buttonNormal));
        return drawable;
    }

    public static ColorStateList createColorStateList(@ColorInt int normal, @ColorInt int disabled,
                                                      @ColorInt int pressed, @ColorInt int selected) {
        // The same first-match order applies as in the drawable above. The empty state set comes
        // last and matches any state, giving the normal color.
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[0]
                },
                new int[]{disabled, pressed, selected, normal});
    }

    public static int applyAlphaToColor(@ColorInt int color, float alpha) {
        // Scales only the alpha byte and keeps the RGB bits. For example, 0xFF000000 at 0.5 gives
        // round(127.5) = 128, so the result is 0x80000000.
        final int a = Math.round(Color.alpha(color) * alpha) << 24;
        return a | (0x00ffffff & color);
    }

    /** The color of a text field's hint over text of the given color. */
    public static int createHintColor(@ColorInt int textColor) {
        // Half of the text color's alpha.
        return applyAlphaToColor(textColor, 0.5F);
    }

    /** A faint color for borders and dividers next to content of the given color. */
    public static int createBorderColor(@ColorInt int color) {
        // One fifth of the color's alpha, e.g. opaque becomes 51 of 255.
        return applyAlphaToColor(color, 0.2F);
    }

    /** A list divider in a faint form of the color, inset on the image side of the rows. */
    public static Drawable createDividerDrawable(Resources resources, @ColorInt int color,
                                                 ImagePosition imagePosition) {
        // Both sides are inset by the horizontal margin, plus the small image height on the image
        // side. For example, LEFT with a 16px margin and a 64px image insets 80px on the left and
        // 16px on the right.
        final int margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        final int image = resources.getDimensionPixelSize(R.dimen.feed_small_image_height);
        return new InsetDrawable(new ColorDrawable(createBorderColor(color)),
                imagePosition == ImagePosition.LEFT ? margin + image : margin, 0,
                imagePosition == ImagePosition.RIGHT ? margin + image : margin, 0);
    }

    /** Colors a text button: its text and its compound drawables. */
    public static void setButtonColor(TextView button, @ColorInt int color) {
        button.setTextColor(color);
        // A single-color tint list applies the same tint in every state.
        TextViewCompat.setCompoundDrawableTintList(button, ColorStateList.valueOf(color));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor's read order. Each Integer is unboxed here.
        dest.writeInt(_foreground);
        dest.writeInt(_background);
        dest.writeInt(_header);
        dest.writeInt(_highlight);
        dest.writeInt(_titleText);
        dest.writeInt(_titleBackground);
        dest.writeInt(_buttonNormal);
        dest.writeInt(_buttonDisabled);
        dest.writeInt(_buttonPressed);
        dest.writeInt(_buttonSelected);
        // Each state list writes itself, and the Parcel constructor reads it back through
        // ColorStateList.CREATOR.
        _buttonBackground.writeToParcel(dest, flags);
        _buttonText.writeToParcel(dest, flags);
    }
}
