/*
 * Feature whose content comes from an XML feed. Selection and container placement both build an
 * XmlFeedFragment, given the feature and the callback's content-area height. getFeedRequest
 * creates a Volley request that fetches _feed and turns each item element into a FeedPanel. The
 * content, link and redirect tag settings decide both which values the item handler collects and
 * how each panel is built. The fields are public and are read when the request is created and when
 * its response is parsed, so they need their values before getFeedRequest is called.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.XmlFeedFragment;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class for features that receive XML feeds
 */
@SuppressLint("ParcelCreator")
public class XmlFeed extends Feature {

    /**
     * Drops the alpha byte and prints six uppercase hex digits. For example, 0xFF55ACEE masked
     * with 0xFFFFFF is 0x55ACEE, which becomes "#55ACEE".
     */
    public static String colorToHex(@ColorInt int color) {
        return String.format(Locale.US, "#%06X", (0xFFFFFF & color));
    }
    public String _feed;
    public boolean _shouldApplyStyle;
    public int _size;
    public long _switchDuration;
    public DotLocation _dotLocation;
    public String _itemTagName;

    public XmlTagSettings _contentTag;

    public XmlTagSettings _linkTag;

    public XmlTagSettings _redirectTag;
    public String _redirectYesValue;

    public int _limit;
    public boolean _isScaleFill;

    public XmlFeed(int id, @NonNull String name, @NonNull FeatureType featureType, @NonNull DisplayType displayType,
                   String description, List<String> categories, String imageUrl, int rank,
                   @NonNull DetailDisplayType detailDisplayType, int version, JsonObject settings) {
        super(id, name, featureType, displayType, description, categories, imageUrl, rank, detailDisplayType, version, settings);
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface callback) {

        // The feed can only be shown inside the app, so EXTERNAL just logs an error.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // The height is read at selection time, so it reflects the current content area.
            int fullHeight = callback.getContentAreaHeight();
            Fragment fragment = new XmlFeedFragment();
            Bundle args = new Bundle(2);
            args.putParcelable("com.quavaren.wallaby.FEATURE", this);
            args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
            fragment.setArguments(args);
            callback.showFeatureFragment(this, fragment);
        } else {
            Log.e("XmlFeed", "Xml Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface callback, boolean inScroller) {
        int fullHeight = callback.getContentAreaHeight();
        Fragment fragment = new XmlFeedFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Collects identifiers only for non-null tags, in the order content, link, redirect. Three is
     * the most it can hold, which the initial capacity matches.
     */
    private GenericXmlItemHandler createItemHandler() {
        ArrayList<ValueIdentifier> lookFors = new ArrayList<>(3);
        if (_contentTag != null) {
            lookFors.add(_contentTag.identifier);
        }
        if (_linkTag != null) {
            lookFors.add(_linkTag.identifier);
        }
        if (_redirectTag != null) {
            lookFors.add(_redirectTag.identifier);
        }

        return new GenericXmlItemHandler(_itemTagName, lookFors, null);
    }

    /**
     * Each call returns a new request; the caller must add it to a queue for anything to be
     * fetched.
     */
    public final Request<?> getFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
        return new XmlFeedRequest(listener, errorListener);
    }

    public class XmlFeedRequest extends XmlRequest<List<FeedPanel>> {

        public XmlFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
            // The URL and the list of identifiers to collect are fixed when the request is built.
            // Tag settings used while parsing are read later, when the response arrives.
            super(_feed, createItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        public final List<FeedPanel> createFromXmlHandler(XmlItemHandler handler) {
            ArrayList<FeedPanel> itemList = new ArrayList<>(handler.size());
            // A redirect value counts only when a redirect tag exists. This keeps the later
            // lookups of _redirectTag.identifier from running on a null tag, because the equality
            // check stops early on a null value.
            final String redirectYesValue = _redirectTag != null ? _redirectYesValue : null;
            int index;
            // In the HTML branch, panels get content only and no link. When styling is on, the
            // content is inserted as-is into a page whose links use _buttonNormal, visited links
            // use _buttonDisabled, and text uses _foreground.
            if (_contentTag != null && _contentTag.isHtml) {
                for (index = 0; index < handler.size(); index++) {
                    String content = handler.getValueForIndex(index, _contentTag.identifier);
                    if (_shouldApplyStyle) {
                        content = String.format(Locale.US,
                                "<html><head><style type=\"text/css\">A:link {color:%1$s} A:visited {color:%2$s}</style></head><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0\" /><body style=\"background-color:transparent;font-family:Avenir;color:%3$s;font-size:12px;margin:0px;\"><p>%4$s</p></body></html>",
                                colorToHex(_colors._buttonNormal), colorToHex(_colors._buttonDisabled), colorToHex(_colors._foreground), content);
                    }
                    // True only when the item's redirect value equals the configured yes value
                    // exactly, case included.
                    boolean customIntent = redirectYesValue != null && redirectYesValue.equals(handler.getValueForIndex(index, _redirectTag.identifier));
                    itemList.add(new FeedPanel(XmlFeed.this, content, customIntent, index));
                }
            } else {
                // In the non-HTML branch, spaces in content and link become %20; for example, "a
                // b.jpg" becomes "a%20b.jpg". Tags that are not configured leave the value null.
                for (index = 0; index < handler.size(); index++) {
                    String content = null;
                    if (_contentTag != null) {
                        content = handler.getValueForIndex(index, _contentTag.identifier).replace(" ", "%20");
                    }
                    String link = null;
                    if (_linkTag != null) {
                        link = handler.getValueForIndex(index, _linkTag.identifier).replace(" ", "%20");
                    }
                    boolean customIntent = redirectYesValue != null && redirectYesValue.equals(handler.getValueForIndex(index, _redirectTag.identifier));
                    itemList.add(new FeedPanel(XmlFeed.this, content, link, customIntent, index));
                }
            }
            return itemList;
        }

        @Override
        public final Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = Collections.emptyMap();

            ArrayMap<String, String> map = new ArrayMap<>(1 + (headers != null ? headers.size() : 0));
            if (headers != null) {
                map.putAll(headers);
            }
            map.put("Accept", "*/*");
            return map;
        }
    }

    /**
     * Each constant converts to its ordinal: HIDDEN 0, ABOVE 1, TOP 2, BOTTOM 3, BELOW 4.
     * Reordering the constants changes these values and what REVERSEMAP resolves them to.
     */
    public enum DotLocation implements EnumConverter {
        HIDDEN, ABOVE, TOP, BOTTOM, BELOW;

        /**
         * Reverse lookup map from values to constants
         */
        public static final ReverseEnumMap<DotLocation, Integer> REVERSEMAP = new ReverseEnumMap<>(DotLocation.class);

        private final int _value;

        DotLocation() {
            _value = ordinal();
        }

        @Override
        public final Object convert() {
            return _value;
        }
    }
}
