/*
 * A WebView that allows pinch zooming without showing on-screen zoom buttons and reports every
 * touch event as handled.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressWarnings("unused")
public class NoZoomControlWebView extends WebView {

    public NoZoomControlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skips settings in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returns true whatever the WebView returned.
        return true;
    }
}
