package com.quavaren.wallaby.databinding;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

public final class FragmentRecordMediaV5Binding {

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

}
