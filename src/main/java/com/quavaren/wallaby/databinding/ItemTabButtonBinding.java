/*
 * Binds one navigation tab: a LinearLayout holding a NetworkImageView icon and a TextView label.
 * Its only method is bind, which the tab-container binding calls once per tab view. Both children
 * are required, and a missing one ends in a NullPointerException naming its id.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.radio.station.WAVA.FM.R;

public final class ItemTabButtonBinding {

    public ItemTabButtonBinding(@NonNull LinearLayout rootView,
                                @NonNull NetworkImageView imageItemTabButton,
                                @NonNull TextView textItemTabButton) {
        this.rootView = rootView;
        this.imageItemTabButton = imageItemTabButton;
        this.textItemTabButton = textItemTabButton;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Icon for this navigation tab.
     */
    @NonNull
    public final NetworkImageView imageItemTabButton;

    /**
     * Text label for this navigation tab.
     */
    @NonNull
    public final TextView textItemTabButton;

    @NonNull
    public static ItemTabButtonBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            // The icon is searched before the label, so a tab lacking both reports
            // image_item_tab_button; the exception propagates unchanged out of the enclosing
            // container's bind.
            id = R.id.image_item_tab_button;
            NetworkImageView imageItemTabButton = ViewBindings.findChildViewById(rootView, id);
            if (imageItemTabButton == null) {
                break missingId;
            }

            id = R.id.text_item_tab_button;
            TextView textItemTabButton = ViewBindings.findChildViewById(rootView, id);
            if (textItemTabButton == null) {
                break missingId;
            }

            // Each tab view passed in must be a LinearLayout, or this cast throws
            // ClassCastException, which also aborts the container's bind.
            return new ItemTabButtonBinding((LinearLayout) rootView, imageItemTabButton,
                    textItemTabButton);
        }
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
