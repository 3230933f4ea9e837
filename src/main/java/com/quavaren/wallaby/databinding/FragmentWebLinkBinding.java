package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quavaren.view.NoZoomControlWebView;

public final class FragmentWebLinkBinding {

    public FragmentWebLinkBinding(@NonNull LinearLayout rootView,
                                  @NonNull ImageButton webLinkBackButton,
                                  @NonNull ImageButton webLinkForwardButton,
                                  @NonNull View webLinkNavigationBackground,
                                  @NonNull ConstraintLayout webLinkNavigationContainer,
                                  @NonNull ProgressBar webLinkProgress,
                                  @NonNull ImageButton webLinkShareButton,
                                  @NonNull NoZoomControlWebView webLinkWebView) {
        this.webLinkBackButton = webLinkBackButton;
        this.webLinkForwardButton = webLinkForwardButton;
        this.webLinkNavigationBackground = webLinkNavigationBackground;
        this.webLinkNavigationContainer = webLinkNavigationContainer;
        this.webLinkProgress = webLinkProgress;
        this.webLinkShareButton = webLinkShareButton;
        this.webLinkWebView = webLinkWebView;
    }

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

}
