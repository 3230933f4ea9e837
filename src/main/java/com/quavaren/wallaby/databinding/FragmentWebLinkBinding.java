/*
 * Inflates or binds a web page screen: a LinearLayout root holding a NoZoomControlWebView, a
 * ProgressBar, and a navigation bar with back, forward and share ImageButtons over a background
 * view. inflate creates the tree from fragment_web_link and passes it to bind. bind finds all
 * seven children by id, throws an exception naming the first one absent, and returns the holder.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.NoZoomControlWebView;
import com.radio.station.WAVA.FM.R;

public final class FragmentWebLinkBinding {

    /**
     * The three ImageButtons share a type, so only the order of back, forward and share, here and
     * in bind's call, keeps each field pointed at the right button.
     */
    public FragmentWebLinkBinding(@NonNull LinearLayout rootView,
                                  @NonNull ImageButton webLinkBackButton,
                                  @NonNull ImageButton webLinkForwardButton,
                                  @NonNull View webLinkNavigationBackground,
                                  @NonNull ConstraintLayout webLinkNavigationContainer,
                                  @NonNull ProgressBar webLinkProgress,
                                  @NonNull ImageButton webLinkShareButton,
                                  @NonNull NoZoomControlWebView webLinkWebView) {
        this.rootView = rootView;
        this.webLinkBackButton = webLinkBackButton;
        this.webLinkForwardButton = webLinkForwardButton;
        this.webLinkNavigationBackground = webLinkNavigationBackground;
        this.webLinkNavigationContainer = webLinkNavigationContainer;
        this.webLinkProgress = webLinkProgress;
        this.webLinkShareButton = webLinkShareButton;
        this.webLinkWebView = webLinkWebView;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final LinearLayout rootView;

    /**
     * Button to go back a page in this web view.
     */
    public final ImageButton webLinkBackButton;

    /**
     * Button to go forward a page in this web view.
     */
    public final ImageButton webLinkForwardButton;

    /**
     * The background view for the navigation bar.
     */
    @NonNull
    public final View webLinkNavigationBackground;

    /**
     * Web link navigation bar.
     */
    @NonNull
    public final ConstraintLayout webLinkNavigationContainer;

    /**
     * The ProgressBar that displays how much of the website has loaded.
     */
    @NonNull
    public final ProgressBar webLinkProgress;

    /**
     * Button to share the current page.
     */
    public final ImageButton webLinkShareButton;

    /**
     * The WebView that displays the web page.
     */
    @NonNull
    public final NoZoomControlWebView webLinkWebView;

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentWebLinkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout's LinearLayout root, which is the view
        // bind casts; parent still supplies the root's layout params.
        View root = inflater.inflate(R.layout.fragment_web_link, parent, false);
        // A true attachToParent requires a non-null parent, because the root is attached here by
        // hand after inflation.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Performs seven required lookups in this order: back, forward, navigation background,
     * navigation container, progress, share, web view. It returns only when all of them succeed.
     */
    @NonNull
    public static FragmentWebLinkBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.web_link_back_button;
            ImageButton webLinkBackButton = ViewBindings.findChildViewById(rootView, id);
            if (webLinkBackButton == null) {
                break missingId;
            }

            id = R.id.web_link_forward_button;
            ImageButton webLinkForwardButton = ViewBindings.findChildViewById(rootView, id);
            if (webLinkForwardButton == null) {
                break missingId;
            }

            id = R.id.web_link_navigation_background;
            View webLinkNavigationBackground = ViewBindings.findChildViewById(rootView, id);
            if (webLinkNavigationBackground == null) {
                break missingId;
            }

            id = R.id.web_link_navigation_container;
            ConstraintLayout webLinkNavigationContainer = ViewBindings.findChildViewById(rootView, id);
            if (webLinkNavigationContainer == null) {
                break missingId;
            }

            id = R.id.web_link_progress;
            ProgressBar webLinkProgress = ViewBindings.findChildViewById(rootView, id);
            if (webLinkProgress == null) {
                break missingId;
            }

            id = R.id.web_link_share_button;
            ImageButton webLinkShareButton = ViewBindings.findChildViewById(rootView, id);
            if (webLinkShareButton == null) {
                break missingId;
            }

            id = R.id.web_link_web_view;
            // The lookup is generic, so the result is cast to NoZoomControlWebView by this
            // assignment; a view with this id of another class throws ClassCastException here
            // instead of taking the break.
            NoZoomControlWebView webLinkWebView = ViewBindings.findChildViewById(rootView, id);
            if (webLinkWebView == null) {
                break missingId;
            }

            // Casting rootView to LinearLayout is the final step, so a root of any other type
            // fails only after all lookups pass.
            return new FragmentWebLinkBinding((LinearLayout) rootView, webLinkBackButton,
                    webLinkForwardButton, webLinkNavigationBackground, webLinkNavigationContainer,
                    webLinkProgress, webLinkShareButton, webLinkWebView);
        }
        // Example: a layout without the share button leaves id as R.id.web_link_share_button,
        // web_link_web_view is never searched, and the message ends with
        // :id/web_link_share_button.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
