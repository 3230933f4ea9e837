/*
 * Reads its settings from the fragment arguments in onAttach, then builds the view in
 * onCreateView: a WebView with JavaScript and DOM storage, a progress bar and tinted navigation
 * buttons. It either restores saved history or loads the URL. LinkWebViewClient sends each
 * navigation the page starts through overrideUrlLoading. That method lets web schemes load, ends
 * the activity with a result on the redirect prefix, or hands the link to another app. After each
 * page finish and history change it calls updateNavigation, so the buttons and the back callback
 * follow the history. The binding is set in onCreateView and cleared in onDestroyView, so
 * callbacks that may run later check it for null.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.databinding.FragmentWebLinkBinding;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Shows a web page in a WebView, with back, forward and share buttons below it unless they are hidden. In a
 * scrolling container it is a row of a fixed height. Started for a result (see
 * {@link #createArguments(int, int, String, String, String)}) it ends its activity when the page goes to the
 * redirect URL, handing that URL back.
 */
public class WebLinkFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "WebLinkFragment";

    /**
     * Argument keys, copied into the fields below by onAttach. Row height and the hide flag are
     * put only by the string newInstance. The redirect URL and result extra are put only by the
     * five-argument createArguments.
     */
    public static final String ARG_URL = "com.quavaren.wallaby.URL";
    public static final String ARG_BACKGROUND_COLOR = "com.quavaren.wallaby.BACKGROUND_COLOR";
    public static final String ARG_FOREGROUND_COLOR = "com.quavaren.wallaby.FOREGROUND_COLOR";
    public static final String ARG_ROW_HEIGHT = "com.quavaren.wallaby.ROW_HEIGHT";
    public static final String ARG_HIDE_NAV_BUTTONS = "com.quavaren.wallaby.HIDE_NAV_BUTTONS";
    public static final String ARG_REDIRECT_URL = "com.quavaren.wallaby.REDIRECT_URL";
    public static final String ARG_RESULT_EXTRA = "com.quavaren.wallaby.RESULT_EXTRA";

    /**
     * Filled in onAttach, which runs before onCreateView reads them; they hold the argument values
     * or their defaults.
     */
    public String _url;
    public int _backgroundColor;
    public int _foregroundColor;
    public int _rowHeight;
    public boolean _hideNavButtons;
    public String _redirectUrl;
    public String _resultExtra;

    /**
     * Set only when the attached context implements ShareProvider. It stays null otherwise, and
     * the share button then falls back to the system chooser.
     */
    public ShareProvider _shareProvider;
    /**
     * Non-null only between onCreateView and onDestroyView; each callback that can outlive the
     * view checks it first.
     */
    public FragmentWebLinkBinding binding;

    /** Goes back in the page history while there is one, before the back button leaves the page. */
    public final OnBackPressedCallback _backCallback = new OnBackPressedCallback(false) {
        // Created disabled. updateNavigation enables it only while the WebView can go back, so
        // otherwise the activity's own back handling runs.
        @Override
        public void handleOnBackPressed() {
            // With no history left, or no view, it disables itself before re-dispatching, so the
            // dispatcher hands the press to the next callback instead of calling this one again in
            // a loop.
            if (binding != null && binding.webLinkWebView.canGoBack()) {
                binding.webLinkWebView.goBack();
            } else {
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        }
    };

    /**
     * A web link feature's page: the colors are the feature's color settings (hex, without '#'); a row height
     * above 0 makes the page a row of that many dp.
     */
    public static WebLinkFragment newInstance(int rowHeight, String url, String backgroundColor,
                                              String foregroundColor, boolean hideNavButtons) {
        // Empty or unparseable color strings fall back to a white background and black foreground.
        // For example, "FF0000" becomes "#FF0000" before parsing.
        Bundle args = createArguments(parseColor(backgroundColor, Color.WHITE),
                parseColor(foregroundColor, Color.BLACK), url);
        args.putInt(ARG_ROW_HEIGHT, rowHeight);
        args.putBoolean(ARG_HIDE_NAV_BUTTONS, hideNavButtons);
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static WebLinkFragment newInstance(int backgroundColor, int foregroundColor, String url) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(backgroundColor, foregroundColor, url));
        return fragment;
    }

    /** The arguments of a page shown in the given colors, as FragmentContainerActivity.createIntent takes them. */
    public static Bundle createArguments(int backgroundColor, int foregroundColor, String url) {
        // The 5 is only an initial capacity: three keys here plus the two that newInstance or the
        // redirect overload adds.
        Bundle args = new Bundle(5);
        args.putString(ARG_URL, url);
        args.putInt(ARG_BACKGROUND_COLOR, backgroundColor);
        args.putInt(ARG_FOREGROUND_COLOR, foregroundColor);
        return args;
    }

    /**
     * The arguments of a page started for a result: when the page goes to a URL starting with redirectUrl, the
     * activity ends with RESULT_OK and that URL in the extra named resultExtra.
     */
    public static Bundle createArguments(int backgroundColor, int foregroundColor, String url,
                                         String redirectUrl, String resultExtra) {
        // Starts from the three-key bundle so the colors and URL are stored under the same keys
        // onAttach reads.
        Bundle args = createArguments(backgroundColor, foregroundColor, url);
        args.putString(ARG_REDIRECT_URL, redirectUrl);
        args.putString(ARG_RESULT_EXTRA, resultExtra);
        return args;
    }

    /**
     * Accepts hex with or without a leading '#': "1A2B3C" parses as "#1A2B3C". For null, empty or
     * bad input such as "zz" it returns defaultColor, and a parse error is only logged.
     */
    public static int parseColor(String color, int defaultColor) {
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + color);
            }
        }
        return defaultColor;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any other context leaves _shareProvider as it was, which is null for a new fragment.
        if (context instanceof ShareProvider) {
            _shareProvider = (ShareProvider) context;
        }
        Bundle args = getArguments();
        // Throws when no arguments were set, so the fragment must come from newInstance or from a
        // createArguments bundle.
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }
        _url = args.getString(ARG_URL);
        // Missing color keys default to white and black, the same defaults parseColor gets in
        // newInstance. A missing row height reads 0, giving a full-size page, and a missing hide
        // flag reads false.
        _backgroundColor = args.getInt(ARG_BACKGROUND_COLOR, Color.WHITE);
        _foregroundColor = args.getInt(ARG_FOREGROUND_COLOR, Color.BLACK);
        _rowHeight = args.getInt(ARG_ROW_HEIGHT);
        _hideNavButtons = args.getBoolean(ARG_HIDE_NAV_BUTTONS);
        _redirectUrl = args.getString(ARG_REDIRECT_URL);
        _resultExtra = args.getString(ARG_RESULT_EXTRA);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing the container with attachToRoot false gives the root the container's layout
        // params without adding it; the fragment manager adds the view itself.
        binding = FragmentWebLinkBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        // Consume touches so they don't reach views underneath
        root.setOnTouchListener((v, event) -> true);
        root.setBackgroundColor(_backgroundColor);

        // In row mode the root wraps its content and the WebView gets a fixed pixel height
        // converted from dp. For example, 200 dp at density 2 gives 400 px.
        if (_rowHeight > 0) {
            // a row of fixed height, in a scrolling container
            ViewGroup.LayoutParams rootParams = root.getLayoutParams();
            // Params are null when there is no container to generate them, so default ones are
            // made before the height is set.
            if (rootParams == null) {
                rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            rootParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            root.setLayoutParams(rootParams);
            ViewGroup.LayoutParams params = binding.webLinkWebView.getLayoutParams();
            params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _rowHeight,
                    getResources().getDisplayMetrics()));
            // Weight 0 keeps a LinearLayout parent from stretching the WebView past the fixed
            // height.
            if (params instanceof android.widget.LinearLayout.LayoutParams) {
                ((android.widget.LinearLayout.LayoutParams) params).weight = 0;
            }
            binding.webLinkWebView.setLayoutParams(params);
        }

        binding.webLinkProgress.setProgressTintList(ColorStateList.valueOf(_foregroundColor));

        // Hidden buttons get no click listener, so onClick runs for these buttons only when they
        // are shown.
        if (_hideNavButtons) {
            binding.webLinkNavigationContainer.setVisibility(View.GONE);
        } else {
            binding.webLinkNavigationBackground.setBackgroundColor(_backgroundColor);
            ColorStateList tint = ColorStateList.valueOf(_foregroundColor);
            ImageViewCompat.setImageTintList(binding.webLinkBackButton, tint);
            ImageViewCompat.setImageTintList(binding.webLinkForwardButton, tint);
            ImageViewCompat.setImageTintList(binding.webLinkShareButton, tint);
            binding.webLinkBackButton.setOnClickListener(this);
            binding.webLinkForwardButton.setOnClickListener(this);
            binding.webLinkShareButton.setOnClickListener(this);
        }

        WebView webView = binding.webLinkWebView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Routes each navigation the page starts through overrideUrlLoading, and refreshes the
        // buttons as pages finish and history changes.
        webView.setWebViewClient(new LinkWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar while loading and hides it at 100. The binding check drops updates
                // that arrive after onDestroyView.
                if (binding != null) {
                    binding.webLinkProgress.setProgress(newProgress);
                    binding.webLinkProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });

        // restoreState returns null when the bundle has no WebView state, and then the URL loads
        // fresh. A successful restore keeps the saved history and skips loading _url.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            if (!TextUtils.isEmpty(_url)) {
                webView.loadUrl(_url);
            } else {
                Log.w(TAG, "No URL to show");
                // No progress callback will come to hide the bar, so it is hidden here.
                binding.webLinkProgress.setVisibility(View.GONE);
            }
        }
        // Sets the buttons from the history at once: both disabled before the first page, or
        // matching the restored history after a restore.
        updateNavigation();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added with the view lifecycle owner, so the callback is removed when the view is
        // destroyed and added again for a new view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), _backCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (binding != null) {
            // The WebView is resumed and paused together with the fragment.
            binding.webLinkWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (binding != null) {
            binding.webLinkWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (binding != null) {
            // The WebView writes its history into the same bundle that onCreateView later passes
            // to restoreState.
            binding.webLinkWebView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (binding != null) {
            // The WebView is stopped and destroyed before binding is nulled. The null binding then
            // turns late progress, click and navigation calls into no-ops.
            binding.webLinkWebView.stopLoading();
            binding.webLinkWebView.destroy();
        }
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onClick(View view) {
        if (binding == null) {
            return;
        }
        WebView webView = binding.webLinkWebView;
        int id = view.getId();
        // Each button acts only when the history allows it, even though updateNavigation already
        // disables it.
        if (id == R.id.web_link_back_button) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == R.id.web_link_forward_button) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (id == R.id.web_link_share_button) {
            // Shares the current page URL, or the start URL before any page has loaded; an empty
            // title is replaced by the link.
            String link = webView.getUrl() != null ? webView.getUrl() : _url;
            String title = webView.getTitle();
            if (_shareProvider != null) {
                _shareProvider.shareItem(new SimpleShareable(TextUtils.isEmpty(title) ? link : title, link));
            } else {
                // Without a ShareProvider only the link is sent, as plain text, through the system
                // chooser.
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, link);
                startActivity(Intent.createChooser(intent, getString(R.string.share_chooser)));
            }
        }
    }

    /** Enables the buttons, and the back callback, as the page history allows. */
    public void updateNavigation() {
        if (binding == null) {
            return;
        }
        WebView webView = binding.webLinkWebView;
        boolean canGoBack = webView.canGoBack();
        // The back callback mirrors canGoBack, so system back walks the page history first.
        _backCallback.setEnabled(canGoBack);
        binding.webLinkBackButton.setEnabled(canGoBack);
        // Disabled buttons are drawn at 38% opacity, and enabled ones at full opacity.
        binding.webLinkBackButton.setAlpha(canGoBack ? 1f : 0.38f);
        boolean canGoForward = webView.canGoForward();
        binding.webLinkForwardButton.setEnabled(canGoForward);
        binding.webLinkForwardButton.setAlpha(canGoForward ? 1f : 0.38f);
    }

    /**
     * Decides where a link goes: the redirect URL ends the activity with it, web pages load here, and other
     * links (mail, phone, app intents) go to the app that handles them.
     *
     * @return true if the WebView must not load the link itself
     */
    public boolean overrideUrlLoading(String url) {
        // A null URL returns false, leaving the load to the WebView.
        if (url == null) {
            return false;
        }
        // This is a prefix match: a redirect value of cb: matches cb:ok?code=7, and that full URL
        // is what the result carries.
        if (!TextUtils.isEmpty(_redirectUrl) && url.startsWith(_redirectUrl)) {
            Activity activity = getActivity();
            // Returns true even when detached, so the WebView never loads the redirect target
            // itself.
            if (activity != null) {
                Intent data = new Intent();
                // The result is keyed by resultExtra, or by ARG_REDIRECT_URL when none was given.
                data.putExtra(_resultExtra != null ? _resultExtra : ARG_REDIRECT_URL, url);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
            return true;
        }

        // The scheme check uses a lower-cased copy, in Locale.US so locale case rules cannot alter
        // the letters. These schemes return false and load in the WebView.
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("about:")
                || lower.startsWith("data:") || lower.startsWith("file:")) {
            return false;
        }

        Intent intent;
        // A mailto link becomes a SENDTO intent with the recipient, plus subject and body extras
        // when present. With no recipient the URI is a bare "mailto:".
        if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (mailTo.getTo() != null ? mailTo.getTo() : "")));
            if (mailTo.getSubject() != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            }
            if (mailTo.getBody() != null) {
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            }
        } else if (lower.startsWith("tel:")) {
            // ACTION_DIAL only opens the dialer with the number filled in.
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        } else if (lower.startsWith("intent:")) {
            try {
                // The parsed intent gets the BROWSABLE category, and its component and selector
                // are cleared. Only activities that accept browsable links can then receive it,
                // and the link cannot name one directly.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } catch (URISyntaxException e) {
                Log.w(TAG, "Bad intent link: " + url);
                // A malformed intent link is logged and swallowed; returning true keeps the
                // WebView from trying to load it.
                return true;
            }
            // The fallback is read before launching. If no app handles the intent, the fallback
            // loads in the WebView, or the alert shows when there is none. Both paths return true.
            String fallback = intent.getStringExtra("browser_fallback_url");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (!TextUtils.isEmpty(fallback) && binding != null) {
                    binding.webLinkWebView.loadUrl(fallback);
                } else {
                    showNoActivity();
                }
            }
            return true;
        } else {
            // Any other scheme is offered to the system as a VIEW intent.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        try {
            // When no app can handle the link, the alert is shown instead of the exception
            // escaping.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showNoActivity();
        }
        return true;
    }

    public void showNoActivity() {
        // The alert goes through the child fragment manager, which is usable only while the
        // fragment is added.
        if (isAdded()) {
            AlertDialogFragment.newInstance(0, R.string.feature_web_link_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * An inner class, so it calls the fragment's own methods. Both shouldOverrideUrlLoading
     * overloads give the same answer, since older platform versions call only the String one.
     */
    public class LinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return overrideUrlLoading(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return overrideUrlLoading(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            updateNavigation();
        }

        /**
         * Refreshes the buttons on each history change as well as on page finish, so both paths
         * keep them current.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            updateNavigation();
        }
    }
}
