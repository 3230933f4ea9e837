package com.quavaren.wallaby.databinding;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class FragmentRssFeedBinding {

    public FragmentRssFeedBinding(@NonNull TextView empty,
                                  @NonNull RecyclerView list,
                                  @NonNull LinearLayout listContainer,
                                  @NonNull FrameLayout listProgressContainer,
                                  @NonNull Button rssFeedAllButton,
                                  @NonNull Button rssFeedButton2,
                                  @NonNull Button rssFeedButton3,
                                  @NonNull LinearLayout rssFeedButtonContainer) {
        this.empty = empty;
        this.list = list;
        this.listContainer = listContainer;
        this.listProgressContainer = listProgressContainer;
        this.rssFeedAllButton = rssFeedAllButton;
        this.rssFeedButton2 = rssFeedButton2;
        this.rssFeedButton3 = rssFeedButton3;
        this.rssFeedButtonContainer = rssFeedButtonContainer;
    }

    /**
     * Text shown when the list is empty.
     */
    @NonNull
    public final TextView empty;

    /**
     * List of feed items.
     */
    @NonNull
    public final RecyclerView list;

    /**
     * Container for the list.
     */
    @NonNull
    public final LinearLayout listContainer;

    /**
     * The Container that holds the loading indicator while the feed is (re)loading.
     */
    @NonNull
    public final FrameLayout listProgressContainer;

    /**
     * Button to switch to the all feed.
     */
    @NonNull
    public final Button rssFeedAllButton;

    /**
     * Button to switch to the secondary feed.
     */
    @NonNull
    public final Button rssFeedButton2;

    /**
     * Button to switch to the tertiary feed.
     */
    @NonNull
    public final Button rssFeedButton3;

    /**
     * Container to hold the feed buttons.
     */
    @NonNull
    public final LinearLayout rssFeedButtonContainer;

}
