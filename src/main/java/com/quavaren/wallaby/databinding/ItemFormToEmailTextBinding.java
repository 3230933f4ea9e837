package com.quavaren.wallaby.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class ItemFormToEmailTextBinding {

    public ItemFormToEmailTextBinding(@NonNull LinearLayout rootView,
                                      @NonNull TextView textFormToEmailItem) {
        this.rootView = rootView;
        this.textFormToEmailItem = textFormToEmailItem;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Text description TextView for the form item.
     */
    @NonNull
    public final TextView textFormToEmailItem;

}
