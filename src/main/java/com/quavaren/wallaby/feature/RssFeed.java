/*
 * Turns one RSS feature's JSON settings into feed, display and XML-tag configuration, and fetches
 * that feed as a list of FeedItem objects. Each RssFeedRequest calls collectItemTags to pass the
 * configured tag identifiers to a GenericXmlItemHandler. createFromXmlHandler then turns each
 * parsed item into a FeedItem, trims the list to the request's limit and stores it in a cache that
 * all instances share. That cache pairs an LruCache bounded by item count with a map of save
 * times, both guarded by one lock, so getCachedList can reject lists older than three minutes.
 * Selecting the feature shows an RssFeedFragment that receives this object as a Parcelable
 * argument.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation silences lint's Parcelable CREATOR check; this object is put into fragment
 * arguments as a Parcelable.
 */
@SuppressLint("ParcelCreator")
public class RssFeed extends Feature {
    /**
     * Measures entries by item count rather than by number of lists, so the 1000 limit bounds the
     * total number of FeedItem objects held across all feeds.
     */
    public static class FeedItemLruCache extends LruCache<Integer, List<FeedItem>> {
        public FeedItemLruCache() {
            // Maximum total number of feed items across all cached lists
            super(1000);
        }

        /**
         * Example: with cached lists of 400 and 500 items (size 900), putting a 300-item list
         * raises the size to 1200, so the cache evicts least recently used lists until the total
         * is 1000 or less. An empty list counts as zero.
         */
        @Override
        public final int sizeOf(Integer key, List<FeedItem> value) {
            return value.size();
        }
    }

    /**
     * Static, so cached lists outlive any single RssFeed instance and are shared by every feed;
     * keys are the feature ids passed to putCachedList.
     */
    public static final FeedItemLruCache __cache = new FeedItemLruCache();
    /**
     * Save time in milliseconds for each cache key. A list the LruCache evicts leaves its entry
     * here until getCachedList finds the list missing and removes it.
     */
    public static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();

    public final String _feed;
    public final DetailDisplayType _contentDisplayType;
    public final boolean _hasShare;
    public final boolean _hasFavorite;
    public final boolean _hasDownload;
    /**
     * The feed's configured item limit; inside RssFeedRequest this name is shadowed by the
     * request's own limit.
     */
    public final int _limit;
    public final int _imageType;
    /**
     * Not final because these are assigned only when image_options is present; without it they
     * stay false.
     */
    public boolean _isImageSquare;
    public boolean _isImageScaleFill;
    public boolean _isImagePadded;
    public final String _defaultImage;
    public final boolean _softenOverlay;
    public final String _nextName;
    /**
     * Likewise left at 0, 0 and null when media_options is absent.
     */
    public int _mediaType;
    public int _mediaDisplayType;
    public String _mediaWatchName;
    public final int _headerColor;
    public final int _foregroundColor;
    public final int _backgroundColor;
    public final String _titleImage;
    public final String _titleImagePlace;
    public final boolean _isTitleImageScaleFill;
    public final boolean _isTitleImagePadded;
    public final boolean _isSeparatorHidden;
    public final int _rowHeight;

    // XML Feed Settings
    public final String _itemTagName;
    /**
     * Not final because collectItemTags may replace it with a copy built around another tag's
     * identifier.
     */
    public XmlTagSettings _idTag;

    public final XmlTagSettings _titleTag;
    public final XmlTagSettings _linkTag;
    public final XmlTagSettings _dateTag;
    public final XmlTagSettings _authorTag;
    public final XmlTagSettings _subtitleTag;
    public final XmlTagSettings _contentTag;
    public final XmlTagSettings _imageTag;
    public final XmlTagSettings _mediaTag;

    /**
     * Reads every setting eagerly. A missing tag object leaves its XmlTagSettings null, which
     * keeps that tag out of the handler's identifier list and makes the matching FeedItem field
     * null.
     */
    public RssFeed(final int id, final String name, final DisplayType displayType, final String iconName,
                   final List<String> children, final String parentName, final int parentId,
                   final DetailDisplayType detailDisplayType, final int sortPosition, final JsonObject settings) {
        super(id, name, FeatureType.RSS_FEED, displayType, iconName, children, parentName, parentId,
                detailDisplayType, sortPosition, settings);

        _feed = getSettingString(_settings, "feed");

        // Content type is read but not stored
        getSettingInt(_settings, "content_type");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt(_settings, "content_display_type"));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _hasDownload = getSettingBoolean("download");
        _limit = getSettingInt(_settings, "limit");

        _imageType = getSettingInt(_settings, "image_type");

        final JsonObject options = getSettingObject("image_options");
        if (options != null) {
            _isImageSquare = "square".equals(getSettingString(options, "ratio"));
            _isImageScaleFill = "fill".equals(getSettingString(options, "scale"));
            _isImagePadded = getSettingBoolean(options, "padding", false);
        }

        _defaultImage = getSettingString(_settings, "default_image");
        _softenOverlay = getSettingBoolean( "soften_overlay");

        _nextName = getSettingString(_settings, "next_name");

        final JsonObject mediaOptions = getSettingObject("media_options");
        if (null != mediaOptions) {
            _mediaType = getSettingInt(mediaOptions, "media_type");
            _mediaDisplayType = getSettingInt(mediaOptions, "display_type");
            _mediaWatchName = getSettingString(mediaOptions, "watch_name");
        }

        _itemTagName = getSettingString(_settings, "item_name");

        final JsonObject id_element = getSettingObject("id");
        _idTag = id_element != null ? new XmlTagSettings(id_element) : null;

        final JsonObject title = getSettingObject("title");
        _titleTag = title != null ? new XmlTagSettings(title) : null;

        final JsonObject link = getSettingObject("link");
        _linkTag = link != null ? new XmlTagSettings(link) : null;

        final JsonObject date = getSettingObject("date");
        _dateTag = date != null ? new XmlTagSettings(date) : null;

        final JsonObject author = getSettingObject("author");
        _authorTag = author != null ? new XmlTagSettings(author) : null;

        final JsonObject subtitle = getSettingObject("subtitle");
        _subtitleTag = subtitle != null ? new XmlTagSettings(subtitle) : null;

        final JsonObject content = getSettingObject("content");
        _contentTag = content != null ? new XmlTagSettings(content) : null;

        final JsonObject image = getSettingObject("image");
        _imageTag = image != null ? new XmlTagSettings(image) : null;

        final JsonObject media = getSettingObject("media");
        _mediaTag = media != null ? new XmlTagSettings(media) : null;

        // As Android ARGB color ints, 0xFF000000 is opaque black and 0xFFFFFFFF opaque white.
        _headerColor = getSettingColor(0xFF000000, "section_header");
        _foregroundColor = getSettingColor(0xFF000000, "section_text");
        _backgroundColor = getSettingColor(0xFFFFFFFF, "section_color");

        _titleImage = getSettingString(_settings, "section_title_image");
        _titleImagePlace = getSettingString(_settings, "section_title_image_place");
        _isTitleImageScaleFill = "fill".equals(getSettingString(_settings, "section_title_image_scale"));
        _isTitleImagePadded = getSettingBoolean("section_title_image_padding");

        _isSeparatorHidden = getSettingBoolean("hide_separator");
        _rowHeight = getSettingInt(_settings, "row_height");
    }

    /**
     * Stores a list and its save time together under one lock, so the two maps agree about when a
     * key was written; a second put for the same key replaces both.
     */
    public static void putCachedList(int limit, List<FeedItem> list) {
        synchronized (__cache) {
            __cache.put(limit, list);
            __cacheAge.put(limit, System.currentTimeMillis());
        }
    }

    /**
     * Returns the cached list for this feature's _id, or null. With maxAge true, a list saved more
     * than 180000 ms (3 × 60 × 1000) ago is dropped and null is returned: one saved 200000 ms ago
     * fails, one saved 179000 ms ago is returned. With maxAge false any cached list is returned
     * regardless of age.
     */
    public final List<FeedItem> getCachedList(boolean maxAge) {
        final int limit = _id;
        synchronized (__cache) {
            if (maxAge) {
                final Long saved = __cacheAge.getOrDefault(limit, null);
                // No save time means nothing is stored for this key, or its entry was already
                // cleared.
                if (saved == null) {
                    return null;
                }
                if ((System.currentTimeMillis() - saved) > 3 * 60 * 1000) {
                    __cacheAge.remove(limit);
                    __cache.remove(limit);
                    return null;
                }
            }

            final List<FeedItem> list = __cache.get(limit);
            if (list == null) {
                // Clears a save time left behind when the LruCache evicted this list on its own.
                __cacheAge.remove(limit);
            }

            return list;
        }
    }

    /**
     * Inner (non-static) class, so it reads the enclosing feature's _feed, _itemTagName, tag
     * settings and _id.
     */
    public class RssFeedRequest extends XmlRequest<List<FeedItem>> {

        /**
         * Shadows RssFeed._limit; trimming uses the value given to this request's constructor.
         */
        public final int _limit;

        public RssFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
            // collectItemTags runs here, before createFromXmlHandler, so any replacement of _idTag
            // it makes is in place when items are built; each new request runs it again.
            super(_feed, new GenericXmlItemHandler(_itemTagName,collectItemTags(),null), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _limit = limit;
        }

        @Override
        public final ArrayList<FeedItem> createFromXmlHandler(XmlItemHandler handler) {

            // Every configured tag reads the value at the same index, so all fields of one
            // FeedItem come from the same parsed item; an unconfigured tag yields null for its
            // field.
            final ArrayList<FeedItem> items = new ArrayList<>(handler.size());
            for (int idx = 0; idx < handler.size(); ++idx) {
                // Spaces in link, image and media values become %20, so "a b.jpg" becomes
                // "a%20b.jpg". The date field gets both the tag's inputFormat and the raw text.
                final FeedItem item = new FeedItem(
                        _idTag != null ? handler.getValueForIndex(idx, _idTag.identifier) : null,
                        _titleTag != null ? handler.getValueForIndex(idx, _titleTag.identifier) : null,
                        _linkTag != null ? handler.getValueForIndex(idx, _linkTag.identifier).replace(" ", "%20") : null,
                        _dateTag != null ? _dateTag.inputFormat : null,
                        _dateTag != null ? handler.getValueForIndex(idx, _dateTag.identifier) : null,
                        _authorTag != null ? handler.getValueForIndex(idx, _authorTag.identifier) : null,
                        _subtitleTag != null ? handler.getValueForIndex(idx, _subtitleTag.identifier) : null,
                        _contentTag != null ? handler.getValueForIndex(idx, _contentTag.identifier) : null,
                        _imageTag != null ? handler.getValueForIndex(idx, _imageTag.identifier).replace(" ", "%20") : null,
                        _mediaTag != null ? handler.getValueForIndex(idx, _mediaTag.identifier).replace(" ", "%20") : null);
                items.add(item);
            }

            // A limit of zero or less keeps every item. Example: 25 items with a limit of 10
            // clears indexes 10 through 24, leaving 10.
            if (_limit > 0 && items.size() > _limit) {
                items.subList(_limit, items.size()).clear();
            }

            // Caches the trimmed list under the feature id, so getCachedList returns what the
            // latest parse produced.
            putCachedList(_id, items);

            return items;
        }
    }

    /**
     * Builds the request without sending it; the limit argument only controls trimming of the
     * parsed list.
     */
    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        return new RssFeedRequest(limit, listener, errorListener);
    }

    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface activity, boolean isInScroller) {
        // The activity is not needed here; only the scroller flag is forwarded to the fragment.
        return createContentFragment(isInScroller);
    }

    /**
     * Bundle capacity 2 matches the two arguments stored: this feature and whether it sits inside
     * a scroller.
     */
    public Fragment createContentFragment(boolean isInScroller) {
        Fragment fragment = new RssFeedFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", this);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Selected or pressed states get the background color and every other state the foreground
     * color, the reverse of foreground on background. ColorStateList uses the first matching spec,
     * so the empty spec, which matches everything, has to stay last.
     */
    public final ColorStateList getInverseColorStateList() {
        final int[][] state = new int[][] {
                new int[]{ android.R.attr.state_selected },
                new int[]{ android.R.attr.state_pressed },
                new int[]{}
        };
        final int[] color = new int[] {
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };

        return new ColorStateList(state, color);
    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface activity) {
        // An EXTERNAL detail display type is rejected: only an error is logged and nothing is
        // shown. Otherwise the fragment is always built with the scroller flag false.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            activity.showFeatureFragment(this, createContentFragment(false));
        } else {
            Log.e("RssFeed", "RSS Feed Feature cannot be used with external detail display type.");
        }
    }

    // Collects the identifiers of all configured tags; if the id tag shares an identifier
    // with another tag, it reuses that identifier instead of being added separately.
    private ArrayList collectItemTags() {
        // Becomes true once the id tag matches an earlier tag; after that no further tag is
        // compared, so the first match in the order title, link, date, author, subtitle, content,
        // image, media wins.
        boolean idCheck = false;
        // Capacity 9 covers the eight content tags plus a separate id identifier. Identifiers go
        // in a fixed order, and duplicates among the content tags are kept.
        final ArrayList<ValueIdentifier> list = new ArrayList<>(9);
        if (_titleTag != null) {
            list.add(_titleTag.identifier);
            if (!idCheck && _idTag != null && _titleTag.identifier.equals(_idTag.identifier)) {
                idCheck = true;
                // Example: if the title and id settings have equal identifiers, _idTag is rebuilt
                // around the title's identifier object and no separate id identifier is appended
                // at the end.
                _idTag = _idTag.cloneWithNewIdentifier(_titleTag.identifier);
            }
        }
        if (_linkTag != null) {
            list.add(_linkTag.identifier);
            if (!idCheck && _idTag != null && _linkTag.identifier.equals(_idTag.identifier)) {
                idCheck = true;
                _idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
            }
        }
        if (_dateTag != null) {
            list.add(_dateTag.identifier);
            if (!idCheck && _idTag != null && _dateTag.identifier.equals(_idTag.identifier)) {
                idCheck = true;
                _idTag = _idTag.cloneWithNewIdentifier(_dateTag.identifier);
            }
        }
        if (_authorTag != null) {
            list.add(_authorTag.identifier);
            if (!idCheck && _idTag != null && _authorTag.identifier.equals(_idTag.identifier)) {
                idCheck = true;
                _idTag = _idTag.cloneWithNewIdentifier(_authorTag.identifier);
            }
        }
        if (_subtitleTag != null) {
            list.add(_subtitleTag.identifier);
            if (!idCheck && _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier)) {
                idCheck = true;
                _idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
            }
        }
        if (_contentTag != null) {
            list.add(_contentTag.identifier);
            if (!idCheck && _idTag != null && _contentTag.identifier.equals(_idTag.identifier)) {
                idCheck = true;
                _idTag = _idTag.cloneWithNewIdentifier(_contentTag.identifier);
            }
        }
        if (_imageTag != null) {
            list.add(_imageTag.identifier);
            if (!idCheck && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
                idCheck = true;
                _idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
            }
        }
        if (_mediaTag != null) {
            list.add(_mediaTag.identifier);
            if (!idCheck && _idTag != null && _mediaTag.identifier.equals(_idTag.identifier)) {
                idCheck = true;
                _idTag = _idTag.cloneWithNewIdentifier(_mediaTag.identifier);
            }
        }

        // Only an id that matched none of the other tags gets its own entry, placed last.
        if (!idCheck && _idTag != null) {
            list.add(_idTag.identifier);
        }

        return list;
    }
}
