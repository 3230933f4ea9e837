/*
 * Binds R.layout.fragment_form_to_email: a ScrollView holding a title, a LinearLayout for the form
 * items and a send Button. inflate creates the tree, and bind finds the three required children in
 * the order send button, items layout, title, throwing a NullPointerException that names the first
 * one missing. The items container is stored as a LinearLayout, so views can be added to it
 * without a cast.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

public final class FragmentFormToEmailBinding {

    /**
     * Stores the views unchecked; bind is the route that ensures all three are present.
     */
    public FragmentFormToEmailBinding(@NonNull ScrollView rootView,
                                      @NonNull Button buttonFormToEmailSend,
                                      @NonNull LinearLayout layoutFormToEmailItems,
                                      @NonNull TextView textFormToEmailTitle) {
        this.rootView = rootView;
        this.buttonFormToEmailSend = buttonFormToEmailSend;
        this.layoutFormToEmailItems = layoutFormToEmailItems;
        this.textFormToEmailTitle = textFormToEmailTitle;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final ScrollView rootView;

    /**
     * Sends the answers by email.
     */
    @NonNull
    public final Button buttonFormToEmailSend;

    /**
     * Container for the form items.
     */
    @NonNull
    public final LinearLayout layoutFormToEmailItems;

    /**
     * Title of the form.
     */
    @NonNull
    public final TextView textFormToEmailTitle;

    /**
     * Returns the ScrollView root that bind received and cast.
     */
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Uses attachToRoot false so the inflater returns the ScrollView itself; attaching happens
     * afterwards and needs a non-null parent.
     */
    @NonNull
    public static FragmentFormToEmailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_form_to_email, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Example: with the send button found but layout_form_to_email_items missing, bind stops
     * there, the message names that layout, and the title is never searched.
     */
    @NonNull
    public static FragmentFormToEmailBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.button_form_to_email_send;
            Button buttonFormToEmailSend = ViewBindings.findChildViewById(rootView, id);
            if (buttonFormToEmailSend == null) {
                break missingId;
            }

            id = R.id.layout_form_to_email_items;
            LinearLayout layoutFormToEmailItems = ViewBindings.findChildViewById(rootView, id);
            if (layoutFormToEmailItems == null) {
                break missingId;
            }

            id = R.id.text_form_to_email_title;
            TextView textFormToEmailTitle = ViewBindings.findChildViewById(rootView, id);
            if (textFormToEmailTitle == null) {
                break missingId;
            }

            // The cast to ScrollView comes last; a root of another type throws ClassCastException
            // even though every child was found.
            return new FragmentFormToEmailBinding((ScrollView) rootView, buttonFormToEmailSend,
                    layoutFormToEmailItems, textFormToEmailTitle);
        }
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
