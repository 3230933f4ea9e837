package com.quavaren.wallaby.databinding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

public final class FragmentScrollingContainerBinding {

    public FragmentScrollingContainerBinding(@NonNull FrameLayout rootView,
                                             @NonNull FrameLayout scrollingContainerFull,
                                             @NonNull FrameLayout scrollingContainerMain,
                                             @NonNull LinearLayout scrollingContainerScrollContainer,
                                             @NonNull ScrollView scrollingContainerScroller) {
        this.rootView = rootView;
        this.scrollingContainerFull = scrollingContainerFull;
        this.scrollingContainerMain = scrollingContainerMain;
        this.scrollingContainerScrollContainer = scrollingContainerScrollContainer;
        this.scrollingContainerScroller = scrollingContainerScroller;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final FrameLayout rootView;

    /**
     * Placeholder for the full content.
     */
    @NonNull
    public final FrameLayout scrollingContainerFull;

    /**
     * Placeholder for the main content.
     */
    @NonNull
    public final FrameLayout scrollingContainerMain;

    /**
     * Container used to group the scrolling content.
     */
    @NonNull
    public final LinearLayout scrollingContainerScrollContainer;

    /**
     * The ScrollView that displays any scrolling content.
     */
    @NonNull
    public final ScrollView scrollingContainerScroller;

}
