/*
 * Inflates or binds the scrolling-container layout and holds its FrameLayout root, two FrameLayout
 * placeholders, a LinearLayout and the ScrollView. inflate creates the tree from
 * fragment_scrolling_container and hands it to bind. bind finds the four children by id, throws an
 * exception naming the first one that is absent, and builds the holder.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

public final class FragmentScrollingContainerBinding {

    /**
     * scrollingContainerFull and scrollingContainerMain are both FrameLayouts, so swapping them
     * here or in bind's call would compile and silently exchange the two placeholders.
     */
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

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentScrollingContainerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the layout's own root; with true, inflate would return
        // parent instead, and bind would then search and cast the wrong view.
        View root = inflater.inflate(R.layout.fragment_scrolling_container, parent, false);
        // A true attachToParent requires a non-null parent, because the root is added to it by
        // hand.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentScrollingContainerBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.scrollingContainerFull;
            FrameLayout scrollingContainerFull = ViewBindings.findChildViewById(rootView, id);
            if (scrollingContainerFull == null) {
                break missingId;
            }

            id = R.id.scrollingContainerMain;
            FrameLayout scrollingContainerMain = ViewBindings.findChildViewById(rootView, id);
            if (scrollingContainerMain == null) {
                break missingId;
            }

            id = R.id.scrollingContainerScrollContainer;
            LinearLayout scrollingContainerScrollContainer = ViewBindings.findChildViewById(rootView, id);
            if (scrollingContainerScrollContainer == null) {
                break missingId;
            }

            // This id uses underscores while the three before it use camel case; each id must
            // match the layout exactly, or bind throws an exception naming it.
            id = R.id.scrolling_container_scroller;
            ScrollView scrollingContainerScroller = ViewBindings.findChildViewById(rootView, id);
            if (scrollingContainerScroller == null) {
                break missingId;
            }

            // If bind is called directly with another kind of root, it throws ClassCastException
            // here, after all four lookups have succeeded.
            return new FragmentScrollingContainerBinding((FrameLayout) rootView, scrollingContainerFull,
                    scrollingContainerMain, scrollingContainerScrollContainer, scrollingContainerScroller);
        }
        // Example: with scrollingContainerMain missing, id is still R.id.scrollingContainerMain at
        // the break, and the message ends with :id/scrollingContainerMain.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
