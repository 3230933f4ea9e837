// Stand-in for the Triton Digital SDK's BannerView (not served by any registry): a FrameLayout that shows banners in a WebView (l)
// of the size set on it and reports to its BannerListener.
package com.tritondigital.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public interface BannerListener {
        void onBannerLoaded(BannerView view);

        void onBannerError(BannerView view, int errorCode);

        void onBannerCleared(BannerView view);
    }

    /** The WebView showing the banner, created by the first load */
    public WebView l;
    public BannerListener _listener;
    public int _width, _height, _fallbackWidth, _fallbackHeight;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(BannerListener listener) {
        _listener = listener;
    }

    /** Sizes in dp: the banner size and the size to fall back to. */
    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
        _width = width;
        _height = height;
        _fallbackWidth = fallbackWidth;
        _fallbackHeight = fallbackHeight;
    }

    public void release() {
        if (l != null) {
            removeView(l);
            l.destroy();
            l = null;
        }
        _listener = null;
    }

    public static String debugErrorToStr(int errorCode) {
        return "banner error " + errorCode;
    }
}
