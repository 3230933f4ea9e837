package com.quavaren.wallaby.databinding;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ItemFormToEmailInputLongBinding {

    public ItemFormToEmailInputLongBinding(@NonNull LinearLayout rootView,
                                           @NonNull EditText inputFormToEmailLong,
                                           @NonNull TextInputEditText inputFormToEmailLongModern,
                                           @NonNull TextInputLayout inputLayoutFormToEmailLong,
                                           @NonNull TextView textFormToEmailRequired) {
        this.rootView = rootView;
        this.inputFormToEmailLong = inputFormToEmailLong;
        this.inputFormToEmailLongModern = inputFormToEmailLongModern;
        this.inputLayoutFormToEmailLong = inputLayoutFormToEmailLong;
        this.textFormToEmailRequired = textFormToEmailRequired;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Display EditText of the long form to email input.
     */
    @NonNull
    public final EditText inputFormToEmailLong;

    /**
     * Display EditText of the long form to email input, rendered with the Modern theme.
     */
    @NonNull
    public final TextInputEditText inputFormToEmailLongModern;

    /**
     * Layout wrapping the Modern long EditText.
     */
    @NonNull
    public final TextInputLayout inputLayoutFormToEmailLong;

    /**
     * Text to display for a form item marked as required.
     */
    @NonNull
    public final TextView textFormToEmailRequired;

}
