/*
 * Inflates or binds one long text input of an email form. Its LinearLayout root holds a plain
 * EditText, a Material TextInputEditText inside its TextInputLayout, and a required-field marker.
 * inflate builds the tree from item_form_to_email_input_long, and bind finds all four children by
 * id, throwing an exception that names the first absent one; both input styles must therefore
 * exist in the layout.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.radio.station.WAVA.FM.R;

public final class ItemFormToEmailInputLongBinding {

    /**
     * The parameters follow bind's lookup order, and each one is stored as given, with no check
     * beyond what bind has already done.
     */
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

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFormToEmailInputLongBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the layout's own root, the LinearLayout that bind casts; a
        // true attachToParent then adds that root to parent, which must be non-null.
        View root = inflater.inflate(R.layout.item_form_to_email_input_long, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFormToEmailInputLongBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            // Searches in the order plain input, Material input, its layout, required text; if the
            // Material input is missing, id is R.id.input_form_to_email_long_modern at the break.
            id = R.id.input_form_to_email_long;
            EditText inputFormToEmailLong = ViewBindings.findChildViewById(rootView, id);
            if (inputFormToEmailLong == null) {
                break missingId;
            }

            id = R.id.input_form_to_email_long_modern;
            TextInputEditText inputFormToEmailLongModern = ViewBindings.findChildViewById(rootView, id);
            if (inputFormToEmailLongModern == null) {
                break missingId;
            }

            id = R.id.input_layout_form_to_email_long;
            TextInputLayout inputLayoutFormToEmailLong = ViewBindings.findChildViewById(rootView, id);
            if (inputLayoutFormToEmailLong == null) {
                break missingId;
            }

            // The short-input binding uses the same R.id.text_form_to_email_required constant;
            // each lookup searches only its own rootView, so the two layouts don't clash.
            id = R.id.text_form_to_email_required;
            TextView textFormToEmailRequired = ViewBindings.findChildViewById(rootView, id);
            if (textFormToEmailRequired == null) {
                break missingId;
            }

            // The LinearLayout cast runs after all four lookups, so a root of another type fails
            // only at this point.
            return new ItemFormToEmailInputLongBinding((LinearLayout) rootView, inputFormToEmailLong,
                    inputFormToEmailLongModern, inputLayoutFormToEmailLong, textFormToEmailRequired);
        }
        // A missing required marker, for example, produces a message ending with
        // :id/text_form_to_email_required.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
