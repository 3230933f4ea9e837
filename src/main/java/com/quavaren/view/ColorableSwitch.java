/*
 * Recolors a SwitchCompat from a FeatureColors set by giving its track and thumb drawables tint
 * lists keyed on enabled and checked state. The track uses the foreground or highlight color at
 * reduced alpha. The thumb uses the normal button color, the highlight when checked, or the button
 * color faded by the theme's disabled alpha.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.quavaren.wallaby.feature.FeatureColors;

public class ColorableSwitch extends SwitchCompat {

    /**
     * Scratch holder for resolveAttribute, overwritten on each setColors call.
     */
    public static final TypedValue TYPED_VALUE = new TypedValue();

    public ColorableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Multiplies the color's existing alpha by the factor and keeps RGB. Example: 0xFF336699 at
     * 0.3 gives round(76.5) = 77 = 0x4D, so 0x4D336699.
     */
    public static int applyAlphaToColor(@ColorInt int color, @FloatRange(from=0.0f,to=1.0f) float alpha) {
        int a = Math.round(Color.alpha(color) * alpha) << 24;
        int rgb = 0x00ffffff & color;
        return a | rgb;
    }

    public void setColors(FeatureColors colors) {
        @ColorInt int foreground = colors._foreground;
        @ColorInt int background = colors._buttonNormal;
        @ColorInt int selected = colors._highlight;

        // Begin by updating the colors on the track
        Drawable drawable = getTrackDrawable();
        // A ColorStateList uses the first state set that matches, so disabled takes priority over
        // checked, and the empty set catches everything else.
        ColorStateList colorStateList = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_enabled }, // disabled
                        new int[] { android.R.attr.state_checked}, // checked
                        new int[0] // default
                },
                new int[] {
                        applyAlphaToColor(foreground, 0.1f), // disabled
                        applyAlphaToColor(selected, 0.3f), // checked
                        applyAlphaToColor(foreground, 0.30f) // default
                }
        );
        DrawableCompat.setTintList(drawable, colorStateList);
        setTrackDrawable(drawable);

        drawable = getThumbDrawable();
        Resources.Theme theme = getContext().getTheme();

        // the disabled thumb uses the theme's disabled alpha
        theme.resolveAttribute(android.R.attr.disabledAlpha, TYPED_VALUE, true);
        @ColorInt int disabled = applyAlphaToColor(background, TYPED_VALUE.getFloat());

        colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[0] // default
                },
                new int[]{
                        disabled, // disabled
                        selected, // checked
                        background // default
                }
        );

        DrawableCompat.setTintList(drawable, colorStateList);
        // MULTIPLY scales the thumb's own pixels by the tint, so a white thumb shows the tint
        // color exactly while shading in the drawable is kept.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
        setThumbDrawable(drawable);
    }
}
