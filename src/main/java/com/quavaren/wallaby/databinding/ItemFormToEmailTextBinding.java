/*
 * Inflates or binds a text item of an email form: a LinearLayout root with one TextView. inflate
 * creates the tree from item_form_to_email_text, and bind finds the TextView by id or throws an
 * exception naming it.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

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

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFormToEmailTextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false returns the LinearLayout root itself; the manual addView then needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_form_to_email_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFormToEmailTextBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            // Here the text view is a child of the root, not the root itself as in the heading
            // binding, so a lookup is needed and its absence ends in the exception below.
            id = R.id.text_form_to_email_item;
            TextView textFormToEmailItem = ViewBindings.findChildViewById(rootView, id);
            if (textFormToEmailItem == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root.
            return new ItemFormToEmailTextBinding((LinearLayout) rootView, textFormToEmailItem);
        }
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
