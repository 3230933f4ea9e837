package com.quavaren.wallaby.databinding;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ItemFormToEmailInputShortBinding {

    public ItemFormToEmailInputShortBinding(@NonNull LinearLayout rootView,
                                            @NonNull EditText inputFormToEmailShort,
                                            @NonNull TextInputEditText inputFormToEmailShortModern,
                                            @NonNull TextInputLayout inputLayoutFormToEmailShort,
                                            @NonNull TextView textFormToEmailRequired) {
        this.rootView = rootView;
        this.inputFormToEmailShort = inputFormToEmailShort;
        this.inputFormToEmailShortModern = inputFormToEmailShortModern;
        this.inputLayoutFormToEmailShort = inputLayoutFormToEmailShort;
        this.textFormToEmailRequired = textFormToEmailRequired;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Display EditText of the short form to email input.
     */
    @NonNull
    public final EditText inputFormToEmailShort;

    /**
     * Display EditText of the short form to email input, rendered with the Modern theme.
     */
    @NonNull
    public final TextInputEditText inputFormToEmailShortModern;

    /**
     * Layout wrapping the Modern short EditText.
     */
    @NonNull
    public final TextInputLayout inputLayoutFormToEmailShort;

    /**
     * Text to display for a form item marked as required.
     */
    @NonNull
    public final TextView textFormToEmailRequired;

}
