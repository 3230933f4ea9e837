/*
 * Implements Checkable on a RelativeLayout by delegating to the view's selected flag, so
 * isChecked, setChecked and toggle all read or write selection and keep no state of their own.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * CheckableRelativeLayout is a relative layout whose checked state is its selected state.
 */

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    @Override
    public final boolean isChecked() {
        return isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public final void toggle() {
        // Flips selection directly, so an override of setChecked is not called by toggle.
        setSelected(!isSelected());
    }

    protected CheckableRelativeLayout() {
        super(null);
    }

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
