package com.quavaren.wallaby.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;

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

}
