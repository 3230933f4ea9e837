/*
 * Loads a feed's panels with a Volley request and pages through them in a ViewPager that advances
 * on its own from a main-thread handler. update() builds the request with this fragment as both
 * listener and error listener. Either answer refills _panels and calls showPanels, which refreshes
 * the adapter, rebuilds the dots and re-arms the timer. _panels, read by the adapter, the timer
 * and the dots, outlives the view, while binding is null between onDestroyView and the next
 * onCreateView, so each view-touching method checks it first. onAttach must fill _feature and the
 * providers before any other method runs.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.databinding.FragmentXmlFeedBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlFeed;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pages through the panels of an XML feed: HTML content or an image with a link, switching by itself every
 * switch duration, with a dot for each panel above, over or below them. A tap on a panel opens its link, in the
 * app or outside it as the feed's redirect tag says.
 */
public class XmlFeedFragment extends Fragment implements Response.Listener<List<FeedPanel>>, Response.ErrorListener,
        ViewPager.OnPageChangeListener {

    private static final String TAG = "XmlFeedFragment";

    /**
     * Read from the arguments in onAttach; it supplies the colours, size, panel limit, switch
     * duration, dot location and how links are shown.
     */
    public XmlFeed _feature;
    /**
     * Height in pixels used for size 3 and unknown sizes, taken from the arguments unless the
     * parent container reports a positive content height.
     */
    public int _fullHeight;
    public VolleyProvider _volleyProvider;
    public FeatureSupportInterface _featureSupport;
    public EventTrackerInterface _eventTracker;
    public FragmentXmlFeedBinding binding;
    public PanelAdapter _adapter;
    /**
     * The load in flight, or null when none is; onStop cancels it, and onStart uses its absence to
     * tell that a load was cut short.
     */
    public Request<?> _feedRequest;
    /**
     * Not cleared in onDestroyView, so a recreated view shows the kept panels without loading
     * again.
     */
    public final ArrayList<FeedPanel> _panels = new ArrayList<>();
    /**
     * Posts to the main looper, so the switch runnable always touches the pager on the UI thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());

    /** Moves to the next panel, and again after the switch duration. */
    public final Runnable _switchRunnable = new Runnable() {
        @Override
        public void run() {
            if (binding != null && _panels.size() > 1) {
                // Wraps to the first panel after the last: with 3 panels on item 2, next is (2 +
                // 1) % 3 = 0, and the jump back to 0 is made without smooth scrolling.
                int next = (binding.xmlFeedPager.getCurrentItem() + 1) % _panels.size();
                binding.xmlFeedPager.setCurrentItem(next, next != 0);
            }
            // Re-arms itself; scheduleSwitch posts nothing when paused or with fewer than two
            // panels, which ends the loop.
            scheduleSwitch();
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts must succeed; the rethrown exception names the two interfaces the host
        // activity has to implement.
        try {
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement VolleyProvider and FeatureSupportInterface");
        }
        // The event tracker is optional, so openLink checks it for null before logging.
        if (context instanceof EventTrackerInterface) {
            _eventTracker = (EventTrackerInterface) context;
        }
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");
        // A positive content area height from a FeatureContainerFragment parent wins over the
        // height passed in the arguments.
        Fragment parent = getParentFragment();
        if (parent instanceof FeatureContainerFragment) {
            // the container's content area is what a full height panel fills
            int height = ((FeatureContainerFragment) parent).getContentAreaHeight();
            if (height > 0) {
                _fullHeight = height;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentXmlFeedBinding.inflate(inflater, container, false);
        FeatureColors colors = _feature._colors;
        binding.getRoot().setBackgroundColor(colors._background);

        if (_feature._showTitle) {
            binding.xmlFeedTitle.setBackgroundColor(colors._titleBackground);
            binding.xmlFeedTitle.setTextColor(colors._titleText);
            binding.xmlFeedTitle.setText(_feature._name);
            binding.xmlFeedTitle.setGravity(Gravity.BOTTOM |
                    (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            binding.xmlFeedTitle.setVisibility(View.GONE);
        }

        // the panels' height, as the static image feature sizes its image
        ViewGroup.LayoutParams contentParams = binding.xmlFeedContent.getLayoutParams();
        // Size 1 is small, 2 medium and 4 between; size 3 and any other value fill _fullHeight,
        // falling back to medium when that is not positive.
        switch (_feature._size) {
            case 1:
                contentParams.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_small);
                break;
            case 2:
                contentParams.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_medium);
                break;
            case 4:
                contentParams.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_between);
                break;
            case 3:
            default:
                contentParams.height = _fullHeight > 0 ? _fullHeight
                        : getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_medium);
                break;
        }
        binding.xmlFeedContent.setLayoutParams(contentParams);

        // Must run after inflation, since placeDots edits the layout params of the bound pager and
        // dots.
        placeDots(_feature._dotLocation);

        binding.xmlFeedEmpty.setText(RichTextUtils.stringWithColor(colors._foreground,
                getString(R.string.feature_feed_empty)));

        // The adapter reads _panels directly, so it needs no copy of the list.
        _adapter = new PanelAdapter();
        binding.xmlFeedPager.setAdapter(_adapter);
        binding.xmlFeedPager.addOnPageChangeListener(this);
        return binding.getRoot();
    }

    /** Puts the dots above the panels, over their top or bottom, or below them; HIDDEN hides them. */
    public void placeDots(XmlFeed.DotLocation location) {
        RelativeLayout.LayoutParams pager = (RelativeLayout.LayoutParams) binding.xmlFeedPager.getLayoutParams();
        RelativeLayout.LayoutParams dots = (RelativeLayout.LayoutParams) binding.xmlFeedDots.getLayoutParams();
        // HIDDEN and null return before any rule is added, leaving the pager's layout as inflated.
        if (location == null || location == XmlFeed.DotLocation.HIDDEN) {
            binding.xmlFeedDots.setVisibility(View.GONE);
            return;
        }
        // ABOVE and BELOW also anchor the pager to the dots by id so the two sit side by side,
        // while TOP and BOTTOM only align the dots and leave the pager's rules alone.
        switch (location) {
            case ABOVE:
                dots.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                pager.addRule(RelativeLayout.BELOW, R.id.xmlFeedDots);
                break;
            case TOP:
                dots.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case BOTTOM:
                dots.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case BELOW:
                dots.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                pager.addRule(RelativeLayout.ABOVE, R.id.xmlFeedDots);
                break;
            default:
                break;
        }
        // Setting the params again makes the new rules take effect in the RelativeLayout.
        binding.xmlFeedPager.setLayoutParams(pager);
        binding.xmlFeedDots.setLayoutParams(dots);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a first view with no panels loads; a view recreated from the back stack shows the
        // panels already held.
        if (_panels.isEmpty()) {
            update();
        } else {
            showPanels();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the automatic switching that onPause removed.
        scheduleSwitch();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops switching while the screen is not in the foreground.
        _handler.removeCallbacks(_switchRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // a load stopped while the screen was hidden starts again
        if (binding != null && _feedRequest == null && binding.xmlFeedProgress.getVisibility() == View.VISIBLE) {
            update();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_feedRequest != null) {
            // Volley delivers no callback for a cancelled request, so the field is cleared here by
            // hand.
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _handler.removeCallbacks(_switchRunnable);
        // Later callbacks see a null binding and leave the view alone.
        binding = null;
        _adapter = null;
    }

    /** Loads the feed. */
    public void update() {
        // Without a view only the request is made; showPanels returns early, and the panels show
        // when onViewCreated next runs.
        if (binding != null) {
            binding.xmlFeedProgress.setVisibility(View.VISIBLE);
            binding.xmlFeedEmpty.setVisibility(View.GONE);
        }
        // Cancels an earlier load so only the newest answer fills the panels.
        if (_feedRequest != null) {
            _feedRequest.cancel();
        }
        _feedRequest = _feature.getFeedRequest(this, this);
        _volleyProvider.getRequestQueue().add(_feedRequest);
    }

    @Override
    public void onResponse(List<FeedPanel> response) {
        _feedRequest = null;
        // The list is replaced, not merged; with a limit of 3 and 5 panels the first 3 are kept, a
        // limit of 0 or less keeps all, and a null response leaves it empty.
        _panels.clear();
        if (response != null) {
            int limit = _feature._limit;
            for (FeedPanel panel : response) {
                if (limit > 0 && _panels.size() >= limit) {
                    break;
                }
                _panels.add(panel);
            }
        }
        showPanels();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onErrorResponse(VolleyError error) {
        _feedRequest = null;
        // An error that carries a cached response is shown as if it had loaded; a cached value
        // that is not a List throws on the cast and falls through to the empty result.
        if (error instanceof VolleyErrorWithCachedResponse) {
            try {
                onResponse((List<FeedPanel>) ((VolleyErrorWithCachedResponse) error).response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
            }
        }
        Log.e(TAG, "Error loading feed: " + (error != null ? error.getMessage() : null), error);
        // A null response empties the panels, so the empty text replaces a stale list.
        onResponse(null);
    }

    /** Shows the loaded panels, their dots, or the empty text. */
    public void showPanels() {
        if (binding == null) {
            return;
        }
        binding.xmlFeedProgress.setVisibility(View.GONE);
        binding.xmlFeedEmpty.setVisibility(_panels.isEmpty() ? View.VISIBLE : View.GONE);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page.
        _adapter.notifyDataSetChanged();

        LinearLayout dots = binding.xmlFeedDots;
        dots.removeAllViews();
        // One panel gets no dots; each dot is 8 dp wide with 4 dp on each side.
        if (_panels.size() > 1) {
            int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    getResources().getDisplayMetrics()));
            for (int i = 0; i < _panels.size(); i++) {
                View dot = new View(requireContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(size / 2, 0, size / 2, 0);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                dot.setBackground(circle);
                dots.addView(dot, params);
            }
        }
        // Clamps the pager's item to the new list: item 4 with 2 panels gives min(4, 1) = 1, and
        // no panels gives 0.
        int current = Math.min(binding.xmlFeedPager.getCurrentItem(), Math.max(_panels.size() - 1, 0));
        updateDots(current);
        scheduleSwitch();
    }

    public void updateDots(int selected) {
        if (binding == null) {
            return;
        }
        int foreground = _feature._colors._foreground;
        LinearLayout dots = binding.xmlFeedDots;
        for (int i = 0; i < dots.getChildCount(); i++) {
            // The cast relies on showPanels having given each dot a GradientDrawable background.
            GradientDrawable circle = (GradientDrawable) dots.getChildAt(i).getBackground();
            // The selected dot takes the full foreground colour, the others that colour at 0.38
            // alpha.
            circle.setColor(i == selected ? foreground : FeatureColors.applyAlphaToColor(foreground, 0.38F));
        }
    }

    public void scheduleSwitch() {
        // Removing first keeps at most one switch pending, and each call restarts the full wait.
        _handler.removeCallbacks(_switchRunnable);
        if (_feature._switchDuration > 0 && _panels.size() > 1 && isResumed()) {
            _handler.postDelayed(_switchRunnable, _feature._switchDuration);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // setCurrentItem also lands here, so the dots follow both swipes and automatic switches.
        updateDots(position);
        // a panel chosen by hand stays its full time
        scheduleSwitch();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Opens a panel's link: outside the app when the panel asks for it or the link is not a web page, else in
     * a web link screen.
     */
    public void openLink(FeedPanel panel, String link) {
        // An empty link is ignored before any event is logged.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        if (_eventTracker != null) {
            // The panel's index is the event label; indexOf gives -1 for a panel no longer in the
            // list after a reload.
            _eventTracker.logEvent(EventTrackerInterface.EventType.PANEL_CLICK, _feature._name,
                    String.valueOf(_panels.indexOf(panel)));
        }
        RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
        if (registrationClient != null) {
            // The registration client may rewrite the link before it is opened.
            link = registrationClient.processWebLink(link);
        }
        // The prefix test also matches https; a link such as mailto: counts as not web.
        boolean isWeb = link.toLowerCase(Locale.US).startsWith("http");
        // Any one of these sends the link to another app through ACTION_VIEW.
        if (panel._openExternal || !isWeb || _feature._detailDisplayType == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature._colors;
            // Web links otherwise open in a WebLinkFragment coloured like the feature, shown as
            // the feature's detail display type says.
            _featureSupport.showFeatureContentFragment(this, _feature._detailDisplayType,
                    WebLinkFragment.newInstance(colors._background, colors._foreground, link));
        }
    }

    /** One view per panel: a WebView for HTML content, an image otherwise. */
    public class PanelAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return _panels.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // panels are made again whenever the feed loads
            return POSITION_NONE;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final FeedPanel panel = _panels.get(position);
            View view;
            // A panel with HTML content becomes a WebView, any other panel a network image.
            if (panel._webContent != null) {
                WebView webView = new WebView(container.getContext());
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.getSettings().setJavaScriptEnabled(true);
                // Every navigation from the HTML goes to openLink and returns true, so the WebView
                // never leaves the panel content; both overloads are kept for older and newer API
                // levels.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        openLink(panel, request.getUrl().toString());
                        return true;
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        openLink(panel, url);
                        return true;
                    }
                });
                // The HTML is loaded from the panel's string with no base URL.
                webView.loadDataWithBaseURL(null, panel._webContent, "text/html", "utf-8", null);
                view = webView;
            } else {
                NetworkImageView imageView = new NetworkImageView(container.getContext());
                // Fill scaling crops the image to the page; otherwise it fits whole inside it.
                imageView.setScaleType(_feature._isScaleFill ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.FIT_CENTER);
                imageView.setImageUrl(panel._imageUrl, _volleyProvider.getImageLoader());
                // Images without a link get no click listener and do nothing when tapped.
                if (!TextUtils.isEmpty(panel._linkUrl)) {
                    imageView.setOnClickListener(v -> openLink(panel, panel._linkUrl));
                }
                view = imageView;
            }
            // Each page fills the pager, whose height onCreateView set.
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page and destroys a WebView so its resources are freed once it leaves
            // the pager.
            View view = (View) object;
            container.removeView(view);
            if (view instanceof WebView) {
                ((WebView) view).destroy();
            }
        }
    }
}
