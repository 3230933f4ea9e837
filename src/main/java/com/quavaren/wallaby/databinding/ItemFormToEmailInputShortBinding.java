/*
 * Inflates or binds one short text input of an email form, built like the long input. Its
 * LinearLayout root holds a plain EditText, a Material TextInputEditText in its TextInputLayout,
 * and a required-field marker. inflate creates the tree from item_form_to_email_input_short and
 * hands it to bind, which needs all four children and throws an exception naming the first one
 * absent.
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

public final class ItemFormToEmailInputShortBinding {

    /**
     * The input views differ in type, but bind must still pass them in this order: plain first,
     * then Material, then its layout, then the marker.
     */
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

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFormToEmailInputShortBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Using false here makes inflate return the layout root rather than parent; the root is
        // then added by hand only when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.item_form_to_email_input_short, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFormToEmailInputShortBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            // Lookups run plain, Material, layout, marker; if only the TextInputLayout is absent,
            // the first two succeed and the error names input_layout_form_to_email_short.
            id = R.id.input_form_to_email_short;
            EditText inputFormToEmailShort = ViewBindings.findChildViewById(rootView, id);
            if (inputFormToEmailShort == null) {
                break missingId;
            }

            id = R.id.input_form_to_email_short_modern;
            TextInputEditText inputFormToEmailShortModern = ViewBindings.findChildViewById(rootView, id);
            if (inputFormToEmailShortModern == null) {
                break missingId;
            }

            id = R.id.input_layout_form_to_email_short;
            TextInputLayout inputLayoutFormToEmailShort = ViewBindings.findChildViewById(rootView, id);
            if (inputLayoutFormToEmailShort == null) {
                break missingId;
            }

            // Shares its id constant with the long input's marker; the search is limited to this
            // rootView, so it finds only a marker inside the short layout.
            id = R.id.text_form_to_email_required;
            TextView textFormToEmailRequired = ViewBindings.findChildViewById(rootView, id);
            if (textFormToEmailRequired == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException after every
            // lookup has passed.
            return new ItemFormToEmailInputShortBinding((LinearLayout) rootView, inputFormToEmailShort,
                    inputFormToEmailShortModern, inputLayoutFormToEmailShort, textFormToEmailRequired);
        }
        // Reached only through a break, with id still set to the constant of the failed lookup.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
