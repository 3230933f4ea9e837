/*
 * Wraps a list row that is one TextView, used as both the root and locationEmptyText. inflate
 * creates it from location_empty_list_item, and bind only checks for null and casts, with no id
 * lookup.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.radio.station.WAVA.FM.R;

public final class LocationEmptyListItemBinding {

    public LocationEmptyListItemBinding(@NonNull TextView rootView,
                                        @NonNull TextView locationEmptyText) {
        this.rootView = rootView;
        this.locationEmptyText = locationEmptyText;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final TextView rootView;

    /**
     * Why no location is listed.
     */
    @NonNull
    public final TextView locationEmptyText;

    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static LocationEmptyListItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.location_empty_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LocationEmptyListItemBinding bind(@NonNull View rootView) {
        // Throws an explicit NullPointerException for a null root, since the @NonNull mark is not
        // checked at run time.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // the root view is the locationEmptyText view itself
        TextView locationEmptyText = (TextView) rootView;
        // Both fields refer to one object; a root that is not a TextView fails the cast above with
        // ClassCastException.
        return new LocationEmptyListItemBinding(locationEmptyText, locationEmptyText);
    }

}
