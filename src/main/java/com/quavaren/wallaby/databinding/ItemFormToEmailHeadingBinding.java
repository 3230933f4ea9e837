/*
 * Wraps a heading layout whose only view is a single TextView, which serves both as the root and
 * as the heading field. inflate creates it from item_form_to_email_heading, and bind does no id
 * lookup, only a null check and a cast.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.radio.station.WAVA.FM.R;

public final class ItemFormToEmailHeadingBinding {

    public ItemFormToEmailHeadingBinding(@NonNull TextView rootView,
                                         @NonNull TextView textFormToEmailHeading) {
        this.rootView = rootView;
        this.textFormToEmailHeading = textFormToEmailHeading;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final TextView rootView;

    /**
     * Form to email heading.
     */
    @NonNull
    public final TextView textFormToEmailHeading;

    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFormToEmailHeadingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_form_to_email_heading, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFormToEmailHeadingBinding bind(@NonNull View rootView) {
        // The @NonNull mark is not enforced at run time, so this check raises a clear
        // NullPointerException before the cast.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // the root view is the text_form_to_email_heading view itself
        TextView textFormToEmailHeading = (TextView) rootView;
        // Both fields get the same object, so a change made through either one affects the same
        // TextView; a root that is not a TextView fails the cast above.
        return new ItemFormToEmailHeadingBinding(textFormToEmailHeading, textFormToEmailHeading);
    }

}
