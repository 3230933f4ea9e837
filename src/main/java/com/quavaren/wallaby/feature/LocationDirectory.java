/*
 * Shows a list of locations from an XML feed in a LocationDirectoryFragment, handing the fragment
 * this feature as a Parcelable argument. A request is built by getRequest. When both coordinate
 * placeholders are set, the feed URL needs a device position, so only the LatLng overload yields a
 * request. buildItemHandler turns the configured tag settings into the identifiers the XML handler
 * extracts. LocationDirectoryRequest.createFromXmlHandler turns each parsed item into a
 * LocationItem. With a position, each item gets a distance and the list is sorted. Without one,
 * the list is stored in the static cache under this feature's id, with a timestamp.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.LocationDirectoryFragment;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays a list of locations loaded from an XML feed.
 */

@SuppressLint("ParcelCreator")
public class LocationDirectory extends Feature {

    /**
     * Feed URL, used unchanged for plain requests; location requests substitute coordinates for
     * the placeholder texts inside it.
     */
    public String _feed;
    /**
     * Each non-null setting adds its identifier to the item handler. The latitude and longitude
     * settings are read without a null check in createFromXmlHandler, so they must be configured.
     * The id setting may be replaced by buildItemHandler.
     */
    public XmlTagSettings _nameTag = null, _imageTag = null, _subtitleTag = null, _descriptionTag = null, _addressTag = null, _latitudeTag = null, _longitudeTag = null, _phoneTag = null, _linkTag = null, _idTag = null;
    public int _pinColor = 0;
    public int _maxDistance = 0;
    public boolean _isMiles = false;
    public String _itemTagName;
    public String _titleImageLink = null;
    public String _titleText = null;
    public int _titleColor = 0;
    public int _titleBackgroundColor = 0;
    /**
     * Text of the form "latitude,longitude", parsed lazily by getDefaultLocation into
     * _defaultLocationLatLng.
     */
    public String _defaultLocation = null;
    /**
     * Literal text in _feed replaced by the latitude; requiresLocation needs this and
     * _longitudePlaceholder both non-empty.
     */
    public String _latitudePlaceholder = null;
    public String _longitudePlaceholder = null;


    /**
     * Stays null while _defaultLocation is empty or unparseable, so getDefaultLocation retries the
     * parse on every call.
     */
    public LatLng _defaultLocationLatLng;

    /**
     * Shared by every LocationDirectory and keyed by feature _id. Its size is counted in items,
     * not lists, so 1000 is a total item budget across all cached feeds.
     */
    public static final LocationItemLruCache __cache = new LocationItemLruCache();
    /**
     * Time of the last cache store for each feature id, in milliseconds, written together with
     * __cache under the same lock.
     */
    public static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();


    /**
     * External detail display is rejected with a log and nothing is shown. Otherwise a new
     * fragment receives this feature under the "com.quavaren.wallaby.feature" argument key, and
     * the host displays it.
     */
    @Override
    public final void onSelected(Context context, FeatureSupportInterface app) {

        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e("LocationDirectory", "Location Directory Feature cannot be used with external detail display type.");
            return;
        }

        Fragment fragment = new LocationDirectoryFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", this);
        fragment.setArguments(args);

        app.showFeatureFragment(this, fragment);
    }

    /**
     * Builds the identifier list in a fixed tag order. If _idTag's identifier equals that of an
     * earlier configured tag, _idTag is replaced with a clone holding that tag's identifier
     * object, so both read the same extracted value. Example: with the name and id identifiers
     * equal, _idTag becomes a clone using _nameTag.identifier and idLinked turns true. Later
     * matches are then skipped, and no separate id identifier is added. The method writes back
     * into feature._idTag.
     */
    private static GenericXmlItemHandler buildItemHandler(LocationDirectory feature) {

        boolean idLinked = false;

        ArrayList<ValueIdentifier> identifiers = new ArrayList<>(10);
        if (feature._nameTag != null) {
            identifiers.add(feature._nameTag.identifier);
            if (feature._idTag != null && feature._nameTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._nameTag.identifier);
                idLinked = true;
            }
        }

        if (feature._imageTag != null) {
            identifiers.add(feature._imageTag.identifier);
            if (!idLinked && feature._idTag != null && feature._imageTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._imageTag.identifier);
                idLinked = true;
            }
        }
        if (feature._subtitleTag != null) {
            identifiers.add(feature._subtitleTag.identifier);
            if (!idLinked && feature._idTag != null && feature._subtitleTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._subtitleTag.identifier);
                idLinked = true;
            }
        }
        if (feature._descriptionTag != null) {
            identifiers.add(feature._descriptionTag.identifier);
            if (!idLinked && feature._idTag != null && feature._descriptionTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._descriptionTag.identifier);
                idLinked = true;
            }
        }
        if (feature._addressTag != null) {
            identifiers.add(feature._addressTag.identifier);
            if (!idLinked && feature._idTag != null && feature._addressTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._addressTag.identifier);
                idLinked = true;
            }
        }
        if (feature._latitudeTag != null) {
            identifiers.add(feature._latitudeTag.identifier);
            if (!idLinked && feature._idTag != null && feature._latitudeTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._latitudeTag.identifier);
                idLinked = true;
            }
        }
        if (feature._longitudeTag != null) {
            identifiers.add(feature._longitudeTag.identifier);
            if (!idLinked && feature._idTag != null && feature._longitudeTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._longitudeTag.identifier);
                idLinked = true;
            }
        }
        if (feature._phoneTag != null) {
            identifiers.add(feature._phoneTag.identifier);
            if (!idLinked && feature._idTag != null && feature._phoneTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._phoneTag.identifier);
                idLinked = true;
            }
        }
        if (feature._linkTag != null) {
            identifiers.add(feature._linkTag.identifier);
            if (!idLinked && feature._idTag != null && feature._linkTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._linkTag.identifier);
                idLinked = true;
            }
        }
        if (feature._imageTag != null) {
            identifiers.add(feature._imageTag.identifier);
            if (!idLinked && feature._idTag != null && feature._imageTag.identifier.equals(feature._idTag.identifier)) {
                feature._idTag = feature._idTag.cloneWithNewIdentifier(feature._imageTag.identifier);
                idLinked = true;
            }
        }
        // Only an id that matched none of the other tags contributes its own identifier.
        if (!idLinked && feature._idTag != null) {
            identifiers.add(feature._idTag.identifier);
        }

        // The handler collects items named _itemTagName, reading the gathered identifiers from
        // each.
        return new GenericXmlItemHandler(feature._itemTagName, identifiers, null);

    }

    /**
     * Returns null when the feed needs coordinates, because the placeholders could not be filled
     * here; callers must then use the LatLng overload.
     */
    public final Request<?> getRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {

        if (requiresLocation()) {
            return null;
        }

        return new LocationDirectoryRequest(listener, errorListener);

    }

    /**
     * Always builds a location request, without checking requiresLocation; its results carry
     * distances and are sorted rather than cached.
     */
    public final Request<?> getRequest(LatLng latLng, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
        return new LocationDirectoryRequest(latLng, listener, errorListener);
    }

    /**
     * Example: "51.5, -0.12" splits into two parts, trims them and yields LatLng(51.5, -0.12). Any
     * other number of parts, or a non-numeric part, leaves the cached value null; the latter also
     * logs a warning. A null or empty string returns null.
     */
    public final LatLng getDefaultLocation() {
        if (_defaultLocationLatLng == null && !TextUtils.isEmpty(_defaultLocation)) {
            String[] components = _defaultLocation.split(",");
            if (components.length == 2) {
                try {
                    _defaultLocationLatLng = new LatLng(Double.parseDouble(components[0].trim()), Double.parseDouble(components[1].trim()));
                } catch (NumberFormatException e) {
                    Log.w("LocationDirectory", "Error parsing default location: " + e.getMessage(), e);
                }
            }
        }

        return _defaultLocationLatLng;
    }

    /**
     * True only when both placeholders are non-empty; a feed with just one placeholder set counts
     * as not needing a location.
     */
    public final boolean requiresLocation() {
        return !TextUtils.isEmpty(_latitudePlaceholder) && !TextUtils.isEmpty(_longitudePlaceholder);
    }

    /**
     * Because of throw null, calling this always raises a NullPointerException, so instances come
     * only from the eleven-argument constructor.
     */
    public LocationDirectory() {
        super(0, null, null, null, null, null, null, 0, null, 0, null);
        // Not supported.
        throw null;
    }

    public LocationDirectory(int id, String title, FeatureType featureType, DisplayType displayType, String groupTag, List<String> pathElements, String iconUrl, int color, DetailDisplayType detailDisplayType, int interval, JsonObject feature) {
        super(id, title, featureType, displayType, groupTag, pathElements, iconUrl, color, detailDisplayType, interval, feature);
    }

    /**
     * Non-static inner class, so it reads the enclosing feature's _feed, placeholders, tag
     * settings and _id at construction and parse time.
     */
    public class LocationDirectoryRequest extends XmlRequest<List<LocationItem>> {

        /**
         * Null for plain requests. Non-null switches parsing to computing distances and sorting,
         * and skips the cache.
         */
        public final LatLng _location;

        /**
         * @param listener      The Listener to notify on data load completion
         * @param errorListener The ErrorListener to notify on failure
         * @noinspection SameParameterValue
         */
        public LocationDirectoryRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
            // A fresh item handler is built for every request, from the feature's current tag
            // settings.
            super(_feed, buildItemHandler(LocationDirectory.this), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = null;
        }

        public LocationDirectoryRequest(LatLng location, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
            // Both placeholders must be non-null, since String.replace rejects a null target.
            // Example: placeholders "{LAT}" and "{LNG}" with location (1.5, 2.25) turn
            // "?lat={LAT}&lng={LNG}" into "?lat=1.5&lng=2.25".
            super(_feed.replace(_latitudePlaceholder, String.valueOf(location.latitude)).replace(_longitudePlaceholder, String.valueOf(location.longitude)), buildItemHandler(LocationDirectory.this), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = location;
        }

        /**
         * Converts items in handler order. An item missing either coordinate is skipped. An item
         * whose coordinate fails to parse is logged and dropped, and the rest are still converted.
         */
        @Override
        public final ArrayList<LocationItem> createFromXmlHandler(XmlItemHandler xmlHandler) {

            int size = xmlHandler.size();
            ArrayList<LocationItem> locations = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                try {
                    String linkString = null;
                    if (_linkTag != null) {
                        linkString = xmlHandler.getValueForIndex(i, _linkTag.identifier);
                        if (linkString != null) {
                            Uri link = Uri.parse(linkString);
                            if (link.getScheme() == null) {
                                linkString = "http://" + linkString;
                            }
                        }
                    }

                    String latitudeValue = xmlHandler.getValueForIndex(i, _latitudeTag.identifier);
                    String longitudeValue = xmlHandler.getValueForIndex(i, _longitudeTag.identifier);
                    // Items lacking either coordinate value are dropped silently.
                    if (latitudeValue == null || longitudeValue == null) {
                        continue;
                    }
                    // A non-numeric value throws NumberFormatException, which the catch below
                    // turns into a logged skip of this item only.
                    double latitude = Double.parseDouble(latitudeValue);
                    double longitude = Double.parseDouble(longitudeValue);
                    LatLng position = new LatLng(latitude, longitude);

                    // Arguments run id, name, link, subtitle, description, address, phone,
                    // position, image. Each optional field is null when its tag is not configured.
                    LocationItem item = new LocationItem((_idTag != null) ? xmlHandler.getValueForIndex(i, _idTag.identifier) : null,
                            (_nameTag != null) ? xmlHandler.getValueForIndex(i, _nameTag.identifier) : null,
                            linkString,
                            (_subtitleTag != null) ? xmlHandler.getValueForIndex(i, _subtitleTag.identifier) : null,
                            (_descriptionTag != null) ? xmlHandler.getValueForIndex(i, _descriptionTag.identifier) : null,
                            (_addressTag != null) ? xmlHandler.getValueForIndex(i, _addressTag.identifier) : null,
                            (_phoneTag != null) ? xmlHandler.getValueForIndex(i, _phoneTag.identifier) : null,
                            position,
                            (_imageTag != null) ? xmlHandler.getValueForIndex(i, _imageTag.identifier) : null);

                    // Location.distanceBetween writes the distance in meters into dist[0], stored
                    // on the item for sorting.
                    if (_location != null) {
                        float[] dist = new float[1];
                        Location.distanceBetween(position.latitude, position.longitude, _location.latitude, _location.longitude, dist);
                        item._distance = dist[0];
                    }

                    locations.add(item);
                } catch (NumberFormatException e) {
                    Log.w("LocationDirectory", "NumberFormatException parsing location: " + e.getMessage(), e);
                }
            }

            // Location results are sorted with LocationItem's own ordering. Plain results are
            // cached under this feature's _id instead, with both maps updated inside one lock on
            // __cache.
            if (_location != null) {
                Collections.sort(locations);
            } else {
                synchronized (__cache) {
                    __cache.put(_id, locations);
                    __cacheAge.put(_id, System.currentTimeMillis());
                }
            }

            return locations;
        }
    }

    /**
     * LRU cache whose 1000 limit counts items. Example: cached lists of 400 and 400 items followed
     * by one of 300 reach 1100, so the least recently used 400-item list is evicted, leaving 700.
     */
    public static class LocationItemLruCache extends LruCache<Integer, List<LocationItem>> {

        public LocationItemLruCache() {
            super(1000);
        }

        @Override
        public final int sizeOf(Integer key, List<LocationItem> value) {
            // Each list weighs its item count, and a null list counts as zero.
            return value != null ? value.size() : 0;
        }
    }

}
