package com.quavaren.view;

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
        setSelected(!isSelected());
    }

    protected CheckableRelativeLayout() {
        super(null);
    }
}
