/*
 * Collects the views of an RSS feed screen: an empty-state text, the item list, its containers, a
 * progress container and three feed-switch buttons with their row. bind is the only entry point;
 * it searches an already inflated tree for all eight ids and passes the results to the
 * constructor. The object keeps no root view and has no inflate or getRoot. All eight views are
 * required, and bind throws an exception naming the first absent id.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

public final class FragmentRssFeedBinding {

    /**
     * The parameter order must match bind's call exactly, because the three Buttons share a type
     * and so do the two LinearLayouts; a swap would still compile and put the wrong view in a
     * field.
     */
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

    /**
     * Searches the children of rootView in order: empty, list, list_container,
     * list_progress_container, then the button ids. rootView is never stored or cast, so any view
     * type is accepted as the search root.
     */
    @NonNull
    public static FragmentRssFeedBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.list;
            RecyclerView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.list_container;
            LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
            if (listContainer == null) {
                break missingId;
            }

            id = R.id.list_progress_container;
            FrameLayout listProgressContainer = ViewBindings.findChildViewById(rootView, id);
            if (listProgressContainer == null) {
                break missingId;
            }

            // Example: if rssFeedButton2 is absent, the search stops with id equal to
            // R.id.rssFeedButton2, rssFeedButton3 is never looked up, and the error names
            // rssFeedButton2.
            id = R.id.rssFeedAllButton;
            Button rssFeedAllButton = ViewBindings.findChildViewById(rootView, id);
            if (rssFeedAllButton == null) {
                break missingId;
            }

            id = R.id.rssFeedButton2;
            Button rssFeedButton2 = ViewBindings.findChildViewById(rootView, id);
            if (rssFeedButton2 == null) {
                break missingId;
            }

            id = R.id.rssFeedButton3;
            Button rssFeedButton3 = ViewBindings.findChildViewById(rootView, id);
            if (rssFeedButton3 == null) {
                break missingId;
            }

            id = R.id.rssFeedButtonContainer;
            LinearLayout rssFeedButtonContainer = ViewBindings.findChildViewById(rootView, id);
            if (rssFeedButtonContainer == null) {
                break missingId;
            }

            return new FragmentRssFeedBinding(empty, list, listContainer, listProgressContainer,
                    rssFeedAllButton, rssFeedButton2, rssFeedButton3, rssFeedButtonContainer);
        }
        // This line is reached only through a break, and the resource name makes the failure point
        // at the layout entry rather than a bare integer.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
