/*
 * Binds R.layout.fragment_location_directory_list: a FrameLayout holding an empty-state TextView
 * and two FrameLayout containers. bind is called directly or by FragmentLocationDirectoryBinding
 * for its nested list; it requires all three children and throws a NullPointerException naming the
 * first missing one. inflate creates the layout and forwards it to bind.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

public final class FragmentLocationDirectoryListBinding {

    /**
     * Stores the root and the three children as given, without checks.
     */
    public FragmentLocationDirectoryListBinding(@NonNull FrameLayout rootView,
                                                @NonNull TextView empty,
                                                @NonNull FrameLayout listContainer,
                                                @NonNull FrameLayout listProgressContainer) {
        this.rootView = rootView;
        this.empty = empty;
        this.listContainer = listContainer;
        this.listProgressContainer = listProgressContainer;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final FrameLayout rootView;

    /**
     * Text shown when the list is empty.
     */
    @NonNull
    public final TextView empty;

    /**
     * Holds the list and its empty text.
     */
    @NonNull
    public final FrameLayout listContainer;

    /**
     * Shown instead of the list while the locations load.
     */
    @NonNull
    public final FrameLayout listProgressContainer;

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Uses attachToRoot false so the FrameLayout itself is returned for bind; attaching afterwards
     * needs a non-null parent.
     */
    @NonNull
    public static FragmentLocationDirectoryListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_location_directory_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Order is empty, list_container, list_progress_container: with empty present but both
     * containers missing, the error names list_container. The root must be a FrameLayout, or the
     * final cast throws ClassCastException.
     */
    @NonNull
    public static FragmentLocationDirectoryListBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.list_container;
            FrameLayout listContainer = ViewBindings.findChildViewById(rootView, id);
            if (listContainer == null) {
                break missingId;
            }

            id = R.id.list_progress_container;
            FrameLayout listProgressContainer = ViewBindings.findChildViewById(rootView, id);
            if (listProgressContainer == null) {
                break missingId;
            }

            return new FragmentLocationDirectoryListBinding((FrameLayout) rootView, empty, listContainer,
                    listProgressContainer);
        }
        // When FragmentLocationDirectoryBinding.bind made the call, this exception reaches that
        // method's caller unchanged.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
