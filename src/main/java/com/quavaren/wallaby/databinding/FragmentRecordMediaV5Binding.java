/*
 * Binds the record-media layout. inflate builds the view tree from fragment_record_media_v5, and
 * bind walks that tree, finding each child by id and packing the children with the
 * NestedScrollView root into an immutable holder. Calls run in the order inflate, bind,
 * constructor; bind alone serves a tree that was inflated elsewhere. Eight child views are
 * required, and bind throws on the first one that is absent, while the play-example button is
 * optional and may be null.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

public final class FragmentRecordMediaV5Binding {

    /**
     * Assigns each argument to its matching field with no checks; bind has already rejected null
     * for every argument except the play-example button.
     */
    public FragmentRecordMediaV5Binding(@NonNull NestedScrollView rootView,
                                        @NonNull ImageView backgroundRecordMediaCamera,
                                        @NonNull ImageView backgroundRecordMediaGallery,
                                        @NonNull ImageView buttonRecordMediaCamera,
                                        @NonNull ImageView buttonRecordMediaGallery,
                                        @NonNull TextView recordMediaDirections,
                                        @NonNull TextView recordMediaDisclaimer,
                                        @NonNull RecyclerView recordMediaList,
                                        Button recordMediaPlayExampleButton,
                                        @NonNull TextView recordMediaTitle) {
        this.rootView = rootView;
        this.backgroundRecordMediaCamera = backgroundRecordMediaCamera;
        this.backgroundRecordMediaGallery = backgroundRecordMediaGallery;
        this.buttonRecordMediaCamera = buttonRecordMediaCamera;
        this.buttonRecordMediaGallery = buttonRecordMediaGallery;
        this.recordMediaDirections = recordMediaDirections;
        this.recordMediaDisclaimer = recordMediaDisclaimer;
        this.recordMediaList = recordMediaList;
        this.recordMediaPlayExampleButton = recordMediaPlayExampleButton;
        this.recordMediaTitle = recordMediaTitle;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final NestedScrollView rootView;

    /**
     * Background behind the camera button.
     */
    @NonNull
    public final ImageView backgroundRecordMediaCamera;

    /**
     * Background behind the gallery button.
     */
    @NonNull
    public final ImageView backgroundRecordMediaGallery;

    /**
     * Button to record with the camera.
     */
    @NonNull
    public final ImageView buttonRecordMediaCamera;

    /**
     * Button to pick from the gallery.
     */
    @NonNull
    public final ImageView buttonRecordMediaGallery;

    /**
     * Directions for recording media.
     */
    @NonNull
    public final TextView recordMediaDirections;

    /**
     * Disclaimer for recording media.
     */
    @NonNull
    public final TextView recordMediaDisclaimer;

    /**
     * List of recorded media.
     */
    @NonNull
    public final RecyclerView recordMediaList;

    /**
     * Button to play an example recording.
     */
    public final Button recordMediaPlayExampleButton;

    /**
     * Title.
     */
    @NonNull
    public final TextView recordMediaTitle;

    /**
     * Returns the NestedScrollView that bind received; after inflate this is the layout's own top
     * view, not the parent.
     */
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentRecordMediaV5Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With false, inflate returns the layout's own root rather than the parent, and that root
        // is what bind must cast; a non-null parent still supplies layout params for the root.
        View root = inflater.inflate(R.layout.fragment_record_media_v5, parent, false);
        // The view is attached by hand afterwards, so root still points at the inflated view; a
        // true attachToParent needs a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each required lookup first sets id and then breaks out of the labelled block if the view is
     * absent. Only a full pass reaches the return, so the statements after the block run only on
     * failure.
     */
    @NonNull
    public static FragmentRecordMediaV5Binding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.background_record_media_camera;
            ImageView backgroundRecordMediaCamera = ViewBindings.findChildViewById(rootView, id);
            if (backgroundRecordMediaCamera == null) {
                break missingId;
            }

            id = R.id.background_record_media_gallery;
            ImageView backgroundRecordMediaGallery = ViewBindings.findChildViewById(rootView, id);
            if (backgroundRecordMediaGallery == null) {
                break missingId;
            }

            id = R.id.button_record_media_camera;
            ImageView buttonRecordMediaCamera = ViewBindings.findChildViewById(rootView, id);
            if (buttonRecordMediaCamera == null) {
                break missingId;
            }

            id = R.id.button_record_media_gallery;
            ImageView buttonRecordMediaGallery = ViewBindings.findChildViewById(rootView, id);
            if (buttonRecordMediaGallery == null) {
                break missingId;
            }

            // Example: if directions were missing, the first four lookups succeed, id is
            // R.id.record_media_directions at the break, and the exception text ends with
            // :id/record_media_directions.
            id = R.id.record_media_directions;
            TextView recordMediaDirections = ViewBindings.findChildViewById(rootView, id);
            if (recordMediaDirections == null) {
                break missingId;
            }

            id = R.id.record_media_disclaimer;
            TextView recordMediaDisclaimer = ViewBindings.findChildViewById(rootView, id);
            if (recordMediaDisclaimer == null) {
                break missingId;
            }

            id = R.id.record_media_list;
            RecyclerView recordMediaList = ViewBindings.findChildViewById(rootView, id);
            if (recordMediaList == null) {
                break missingId;
            }

            // This lookup neither assigns id nor checks for null, so a layout without this button
            // still binds with the field left null, and id keeps pointing at the last required
            // view.
            Button recordMediaPlayExampleButton = ViewBindings.findChildViewById(rootView,
                    R.id.record_media_play_example_button);

            id = R.id.record_media_title;
            TextView recordMediaTitle = ViewBindings.findChildViewById(rootView, id);
            if (recordMediaTitle == null) {
                break missingId;
            }

            // The cast assumes the root is a NestedScrollView and throws ClassCastException for
            // any other root type; it runs only after every required child has been found.
            return new FragmentRecordMediaV5Binding((NestedScrollView) rootView,
                    backgroundRecordMediaCamera, backgroundRecordMediaGallery, buttonRecordMediaCamera,
                    buttonRecordMediaGallery, recordMediaDirections, recordMediaDisclaimer,
                    recordMediaList, recordMediaPlayExampleButton, recordMediaTitle);
        }
        // getResourceName turns the int id into its package:type/entry name, and it throws
        // Resources.NotFoundException if the root's resources don't know the id.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
