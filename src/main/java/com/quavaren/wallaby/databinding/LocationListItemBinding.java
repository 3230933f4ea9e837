/*
 * Inflates or binds one location row: a LinearLayout root with a NetworkImageView image and five
 * TextViews for name, subtitle, address, distance and phone. inflate builds the tree from
 * location_list_item and hands it to bind. bind finds all six children by id, throws an exception
 * naming the first absent one, and returns the holder.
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

import com.android.volley.toolbox.NetworkImageView;
import com.radio.station.WAVA.FM.R;

public final class LocationListItemBinding {

    /**
     * Five of the six arguments are TextViews, so their order here and in bind's call alone ties
     * each text to its field; a swap would compile and put, say, the phone in the address slot.
     */
    public LocationListItemBinding(@NonNull LinearLayout rootView,
                                   @NonNull TextView locationItemAddress,
                                   @NonNull TextView locationItemDistance,
                                   @NonNull NetworkImageView locationItemImage,
                                   @NonNull TextView locationItemName,
                                   @NonNull TextView locationItemPhone,
                                   @NonNull TextView locationItemSubtitle) {
        this.rootView = rootView;
        this.locationItemAddress = locationItemAddress;
        this.locationItemDistance = locationItemDistance;
        this.locationItemImage = locationItemImage;
        this.locationItemName = locationItemName;
        this.locationItemPhone = locationItemPhone;
        this.locationItemSubtitle = locationItemSubtitle;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Address of the location.
     */
    @NonNull
    public final TextView locationItemAddress;

    /**
     * Distance to the location.
     */
    @NonNull
    public final TextView locationItemDistance;

    /**
     * Image of the location.
     */
    @NonNull
    public final NetworkImageView locationItemImage;

    /**
     * Name of the location.
     */
    @NonNull
    public final TextView locationItemName;

    /**
     * Phone number of the location.
     */
    @NonNull
    public final TextView locationItemPhone;

    /**
     * Subtitle of the location.
     */
    @NonNull
    public final TextView locationItemSubtitle;

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LocationListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the layout's own LinearLayout root for bind to cast; the
        // later addView needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.location_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LocationListItemBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            // Searches in the order address, distance, image, name, phone, subtitle, which is
            // alphabetical by id; that order decides which id a failure names.
            id = R.id.locationItemAddress;
            TextView locationItemAddress = ViewBindings.findChildViewById(rootView, id);
            if (locationItemAddress == null) {
                break missingId;
            }

            id = R.id.locationItemDistance;
            TextView locationItemDistance = ViewBindings.findChildViewById(rootView, id);
            if (locationItemDistance == null) {
                break missingId;
            }

            id = R.id.locationItemImage;
            // A view with this id that is not a NetworkImageView fails on this assignment with
            // ClassCastException, not through the missing-id path.
            NetworkImageView locationItemImage = ViewBindings.findChildViewById(rootView, id);
            if (locationItemImage == null) {
                break missingId;
            }

            id = R.id.locationItemName;
            TextView locationItemName = ViewBindings.findChildViewById(rootView, id);
            if (locationItemName == null) {
                break missingId;
            }

            id = R.id.locationItemPhone;
            TextView locationItemPhone = ViewBindings.findChildViewById(rootView, id);
            if (locationItemPhone == null) {
                break missingId;
            }

            id = R.id.locationItemSubtitle;
            TextView locationItemSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (locationItemSubtitle == null) {
                break missingId;
            }

            // The root must be a LinearLayout, and the cast is checked only after all six lookups
            // pass.
            return new LocationListItemBinding((LinearLayout) rootView, locationItemAddress,
                    locationItemDistance, locationItemImage, locationItemName, locationItemPhone,
                    locationItemSubtitle);
        }
        // Example: with locationItemPhone and locationItemSubtitle both absent, the search stops
        // at phone and the message ends with :id/locationItemPhone.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
