/*
 * Inflates or binds an XML feed screen. Its LinearLayout root holds a title, a content
 * RelativeLayout, a ViewPager, a dots row, a progress bar and an empty-state text. inflate creates
 * the tree from fragment_xml_feed and hands it to bind, which finds the six children by id and
 * either builds the holder or throws an exception naming the first absent id.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.radio.station.WAVA.FM.R;

public final class FragmentXmlFeedBinding {

    /**
     * xmlFeedEmpty and xmlFeedTitle are both TextViews, so their order here and in bind's call
     * decides which field gets which view.
     */
    public FragmentXmlFeedBinding(@NonNull LinearLayout rootView,
                                  @NonNull RelativeLayout xmlFeedContent,
                                  @NonNull LinearLayout xmlFeedDots,
                                  @NonNull TextView xmlFeedEmpty,
                                  @NonNull ViewPager xmlFeedPager,
                                  @NonNull ProgressBar xmlFeedProgress,
                                  @NonNull TextView xmlFeedTitle) {
        this.rootView = rootView;
        this.xmlFeedContent = xmlFeedContent;
        this.xmlFeedDots = xmlFeedDots;
        this.xmlFeedEmpty = xmlFeedEmpty;
        this.xmlFeedPager = xmlFeedPager;
        this.xmlFeedProgress = xmlFeedProgress;
        this.xmlFeedTitle = xmlFeedTitle;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Holds the pager, its dots and the loading and empty views.
     */
    @NonNull
    public final RelativeLayout xmlFeedContent;

    /**
     * The dots marking the panels, one per panel.
     */
    @NonNull
    public final LinearLayout xmlFeedDots;

    /**
     * Text shown when the feed has no panels.
     */
    @NonNull
    public final TextView xmlFeedEmpty;

    /**
     * Pages through the panels of the feed.
     */
    @NonNull
    public final ViewPager xmlFeedPager;

    /**
     * Shown while the feed loads.
     */
    @NonNull
    public final ProgressBar xmlFeedProgress;

    /**
     * Title of the XML feed.
     */
    @NonNull
    public final TextView xmlFeedTitle;

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentXmlFeedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the layout's own root, which bind must cast to
        // LinearLayout; when attachToParent is true, that root is then added to parent, which must
        // not be null.
        View root = inflater.inflate(R.layout.fragment_xml_feed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentXmlFeedBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            // Searches in the order content, dots, empty, pager, progress, title; all six views
            // are required, and a missing one stops the search at its id.
            id = R.id.xmlFeedContent;
            RelativeLayout xmlFeedContent = ViewBindings.findChildViewById(rootView, id);
            if (xmlFeedContent == null) {
                break missingId;
            }

            id = R.id.xmlFeedDots;
            LinearLayout xmlFeedDots = ViewBindings.findChildViewById(rootView, id);
            if (xmlFeedDots == null) {
                break missingId;
            }

            id = R.id.xmlFeedEmpty;
            TextView xmlFeedEmpty = ViewBindings.findChildViewById(rootView, id);
            if (xmlFeedEmpty == null) {
                break missingId;
            }

            id = R.id.xmlFeedPager;
            // A view with this id that is not a ViewPager fails with ClassCastException on this
            // assignment, not through the missing-id path.
            ViewPager xmlFeedPager = ViewBindings.findChildViewById(rootView, id);
            if (xmlFeedPager == null) {
                break missingId;
            }

            id = R.id.xmlFeedProgress;
            ProgressBar xmlFeedProgress = ViewBindings.findChildViewById(rootView, id);
            if (xmlFeedProgress == null) {
                break missingId;
            }

            id = R.id.xmlFeedTitle;
            TextView xmlFeedTitle = ViewBindings.findChildViewById(rootView, id);
            if (xmlFeedTitle == null) {
                break missingId;
            }

            // Only a root that is a LinearLayout passes this cast; any other root throws
            // ClassCastException after the six lookups succeed.
            return new FragmentXmlFeedBinding((LinearLayout) rootView, xmlFeedContent, xmlFeedDots,
                    xmlFeedEmpty, xmlFeedPager, xmlFeedProgress, xmlFeedTitle);
        }
        // With xmlFeedPager missing, id holds R.id.xmlFeedPager at the break, and the message ends
        // with :id/xmlFeedPager.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
