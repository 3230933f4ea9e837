/*
 * Inflates or binds a yes/no question of an email form: a LinearLayout root holding a RadioGroup
 * with two MaterialRadioButtons. inflate creates the tree from item_form_to_email_input_yes_no and
 * passes it to bind. bind finds the no button, the yes button and the group, in that order, and
 * throws an exception naming the first absent id.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.radio.station.WAVA.FM.R;

public final class ItemFormToEmailInputYesNoBinding {

    /**
     * The yes and no buttons share a type, so only their order here and in bind's call keeps
     * radioFormToEmailItemNo from holding the yes button.
     */
    public ItemFormToEmailInputYesNoBinding(@NonNull LinearLayout rootView,
                                            @NonNull MaterialRadioButton radioFormToEmailItemNo,
                                            @NonNull MaterialRadioButton radioFormToEmailItemYes,
                                            @NonNull RadioGroup radioGroupFormToEmailItem) {
        this.rootView = rootView;
        this.radioFormToEmailItemNo = radioFormToEmailItemNo;
        this.radioFormToEmailItemYes = radioFormToEmailItemYes;
        this.radioGroupFormToEmailItem = radioGroupFormToEmailItem;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Display RadioButton to select "No" on a yes/no form to email input.
     */
    @NonNull
    public final MaterialRadioButton radioFormToEmailItemNo;

    /**
     * Display RadioButton to select "Yes" on a yes/no form to email input.
     */
    @NonNull
    public final MaterialRadioButton radioFormToEmailItemYes;

    /**
     * Container for the yes/no RadioButtons.
     */
    @NonNull
    public final RadioGroup radioGroupFormToEmailItem;

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFormToEmailInputYesNoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the LinearLayout root that bind casts; attaching it
        // afterwards requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_form_to_email_input_yes_no, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFormToEmailInputYesNoBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            // The buttons are found from rootView directly, not through the group, so they bind by
            // id however deeply they are nested; if both are missing, the error names
            // radio_form_to_email_item_no.
            id = R.id.radio_form_to_email_item_no;
            MaterialRadioButton radioFormToEmailItemNo = ViewBindings.findChildViewById(rootView, id);
            if (radioFormToEmailItemNo == null) {
                break missingId;
            }

            id = R.id.radio_form_to_email_item_yes;
            MaterialRadioButton radioFormToEmailItemYes = ViewBindings.findChildViewById(rootView, id);
            if (radioFormToEmailItemYes == null) {
                break missingId;
            }

            id = R.id.radio_group_form_to_email_item;
            RadioGroup radioGroupFormToEmailItem = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupFormToEmailItem == null) {
                break missingId;
            }

            // The LinearLayout cast runs last, after all three lookups have succeeded.
            return new ItemFormToEmailInputYesNoBinding((LinearLayout) rootView, radioFormToEmailItemNo,
                    radioFormToEmailItemYes, radioGroupFormToEmailItem);
        }
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
