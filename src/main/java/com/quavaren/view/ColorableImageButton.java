/*
 * Tints the button's image with one of four colors picked from its state: disabled wins over
 * pressed, pressed over selected, selected over the default. setColors stores the four colors, and
 * the enabled, pressed and selected setters each recompute the tint after updating state.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button that is tinted with a color based on its state.
 *
 */
public class ColorableImageButton extends AppCompatImageButton {

    public Integer _defaultColor;
    public Integer _disabledColor;
    public Integer _pressedColor;
    public Integer _selectedColor;

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void onStateChanged() {
        Integer tintColor = null;

        if (!isEnabled()) {
            tintColor = _disabledColor;
        } else if (isPressed()) {
            tintColor = _pressedColor;
        } else if (isSelected()) {
            tintColor = _selectedColor;
        } else {
            tintColor = _defaultColor;
        }

        // A null color, for example before setColors has run, leaves whatever color filter is
        // already set.
        if (tintColor == null) {
            return;
        }

        // SRC_IN keeps the image's alpha and replaces its color, so the icon shape is painted
        // solidly in the tint.
        setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    public void setColors(FeatureColors features) {
        _defaultColor = features._buttonNormal;
        _disabledColor = features._buttonDisabled;
        _pressedColor = features._buttonPressed;
        _selectedColor = features._buttonSelected;

        // Applies the new colors to the current state right away instead of waiting for the next
        // state change.
        onStateChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        onStateChanged();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        onStateChanged();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        onStateChanged();
    }

    public ColorableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }
}
