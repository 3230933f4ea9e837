package com.talvetix.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

public class RichTextUtils {

    /** The text in the color; plain when the color is null. */
    public static SpannableString stringWithColor(Integer color, CharSequence text) {
        SpannableString string = new SpannableString(text);
        if (color != null) {
            string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return string;
    }

    /** A link span whose tap goes to the listener (which opens the url as the app likes) rather than to a browser. */
    public static class CustomUrlSpan extends URLSpan {

        public interface OnCustomUrlSpanClickListener {
            void onClick(String url);
        }

        public final OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            super(url);
            _listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (_listener != null) {
                _listener.onClick(getURL());
            } else {
                super.onClick(widget);
            }
        }
    }

    /** Turns the plain URLSpans of a text (e.g. from Linkify or HTML) into CustomUrlSpans for one listener. */
    public static class CustomUrlSpanConverter {
        public final CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
            _listener = listener;
        }

        public CustomUrlSpan convert(URLSpan span) {
            return new CustomUrlSpan(span.getURL(), _listener);
        }
    }
}
