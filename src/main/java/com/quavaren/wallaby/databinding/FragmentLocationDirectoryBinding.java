/*
 * Binds R.layout.fragment_location_directory: a LinearLayout root with a title bar, a search row,
 * a location name and a nested list layout. bind checks eight required children in a fixed order.
 * For the list, it hands the found view to FragmentLocationDirectoryListBinding.bind, so the
 * result holds a child binding instead of a raw view. A missing view at either level ends in a
 * NullPointerException naming that view's id, thrown by whichever bind found the gap.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.radio.station.WAVA.FM.R;

public final class FragmentLocationDirectoryBinding {

    /**
     * Takes the list as an already built FragmentLocationDirectoryListBinding, so its inner views
     * are reached through locationDirectoryList rather than as fields of this class.
     */
    public FragmentLocationDirectoryBinding(@NonNull LinearLayout rootView,
                                            @NonNull FragmentLocationDirectoryListBinding locationDirectoryList,
                                            @NonNull TextView locationDirectoryLocationName,
                                            @NonNull LinearLayout locationDirectorySearch,
                                            @NonNull Button locationDirectorySearchButton,
                                            @NonNull EditText locationDirectorySearchField,
                                            @NonNull FrameLayout locationDirectoryTitle,
                                            @NonNull NetworkImageView locationDirectoryTitleImage,
                                            @NonNull TextView locationDirectoryTitleText) {
        this.rootView = rootView;
        this.locationDirectoryList = locationDirectoryList;
        this.locationDirectoryLocationName = locationDirectoryLocationName;
        this.locationDirectorySearch = locationDirectorySearch;
        this.locationDirectorySearchButton = locationDirectorySearchButton;
        this.locationDirectorySearchField = locationDirectorySearchField;
        this.locationDirectoryTitle = locationDirectoryTitle;
        this.locationDirectoryTitleImage = locationDirectoryTitleImage;
        this.locationDirectoryTitleText = locationDirectoryTitleText;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * The list of locations.
     */
    @NonNull
    public final FragmentLocationDirectoryListBinding locationDirectoryList;

    /**
     * Name of the place the list is sorted by.
     */
    @NonNull
    public final TextView locationDirectoryLocationName;

    /**
     * Row to search a place the list is sorted by.
     */
    @NonNull
    public final LinearLayout locationDirectorySearch;

    /**
     * Starts the search for the place typed in.
     */
    @NonNull
    public final Button locationDirectorySearchButton;

    /**
     * The place to search for.
     */
    @NonNull
    public final EditText locationDirectorySearchField;

    /**
     * Title bar of the location directory.
     */
    @NonNull
    public final FrameLayout locationDirectoryTitle;

    /**
     * Title image of the location directory.
     */
    @NonNull
    public final NetworkImageView locationDirectoryTitleImage;

    /**
     * Title text of the location directory.
     */
    @NonNull
    public final TextView locationDirectoryTitleText;

    /**
     * Returns the LinearLayout root that bind received and cast.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with attachToRoot false so the new root is returned, then adds it to parent only if
     * asked, which needs a non-null parent.
     */
    @NonNull
    public static FragmentLocationDirectoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_location_directory, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The list is looked up and bound first, so a broken list layout is reported before any other
     * view of this layout is checked.
     */
    @NonNull
    public static FragmentLocationDirectoryBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.locationDirectoryList;
            // Found as a plain View; the nested bind casts it to FrameLayout and throws
            // ClassCastException if it is anything else.
            View locationDirectoryList = ViewBindings.findChildViewById(rootView, id);
            if (locationDirectoryList == null) {
                break missingId;
            }
            // Throws on its own if the list layout lacks empty, list_container or
            // list_progress_container; that exception leaves this method directly, bypassing the
            // label, and names the inner id, e.g. list_container, not locationDirectoryList.
            FragmentLocationDirectoryListBinding binding_locationDirectoryList = FragmentLocationDirectoryListBinding.bind(locationDirectoryList);

            id = R.id.locationDirectoryLocationName;
            TextView locationDirectoryLocationName = ViewBindings.findChildViewById(rootView, id);
            if (locationDirectoryLocationName == null) {
                break missingId;
            }

            id = R.id.locationDirectorySearch;
            LinearLayout locationDirectorySearch = ViewBindings.findChildViewById(rootView, id);
            if (locationDirectorySearch == null) {
                break missingId;
            }

            id = R.id.locationDirectorySearchButton;
            Button locationDirectorySearchButton = ViewBindings.findChildViewById(rootView, id);
            if (locationDirectorySearchButton == null) {
                break missingId;
            }

            id = R.id.locationDirectorySearchField;
            EditText locationDirectorySearchField = ViewBindings.findChildViewById(rootView, id);
            if (locationDirectorySearchField == null) {
                break missingId;
            }

            id = R.id.locationDirectoryTitle;
            FrameLayout locationDirectoryTitle = ViewBindings.findChildViewById(rootView, id);
            if (locationDirectoryTitle == null) {
                break missingId;
            }

            id = R.id.locationDirectoryTitleImage;
            NetworkImageView locationDirectoryTitleImage = ViewBindings.findChildViewById(rootView, id);
            if (locationDirectoryTitleImage == null) {
                break missingId;
            }

            id = R.id.locationDirectoryTitleText;
            TextView locationDirectoryTitleText = ViewBindings.findChildViewById(rootView, id);
            if (locationDirectoryTitleText == null) {
                break missingId;
            }

            // Casts the root to LinearLayout and passes the child binding, not the raw list view.
            return new FragmentLocationDirectoryBinding((LinearLayout) rootView,
                    binding_locationDirectoryList, locationDirectoryLocationName, locationDirectorySearch,
                    locationDirectorySearchButton, locationDirectorySearchField, locationDirectoryTitle,
                    locationDirectoryTitleImage, locationDirectoryTitleText);
        }
        // Reached only by a break inside this method; failures from the nested bind never get
        // here.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
