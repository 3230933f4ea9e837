/*
 * Shows the locations of a directory feed in a list, sorted and filtered by distance when the feed
 * takes a location. All loading goes through load. A location-free feed reads LocationDirectory's
 * shared static cache or queues the feature's request. A location feed first gets a place (a saved
 * one, one from locate, or a typed search sent to geocode), then loadNear queues the request for
 * that place. Both paths end in onResponse or onErrorResponse, which fill LocationAdapter with the
 * items or a single message row. onStop cancels requests in flight and onStart repeats them, while
 * the place itself is kept in the saved state.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.databinding.FragmentLocationDirectoryBinding;
import com.quavaren.wallaby.databinding.LocationEmptyListItemBinding;
import com.quavaren.wallaby.databinding.LocationListItemBinding;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.volley.GeocoderRequest;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the locations of a location directory feed; a tap shows one in LocationDetailFragment. A feed that takes a
 * location (its URL has latitude and longitude placeholders) is asked for the place the user searched (geocoded),
 * else the device's last known location, else the feature's default location; its locations come sorted by
 * distance, without those farther than the feature's maximum distance.
 */
public class LocationDirectoryFragment extends ListWithProgressFragment implements Response.Listener<List<LocationItem>>,
        Response.ErrorListener, View.OnClickListener {

    private static final String TAG = "LocationDirectoryFragment";
    /** How long a list without location is taken from LocationDirectory's cache */
    private static final long CACHE_MAX_AGE = 15 * 60 * 1000L;
    /**
     * Converts the feature's distances in miles to meters, the unit in which the items' distances
     * are compared and then divided for display.
     */
    private static final float METERS_PER_MILE = 1609.34f;

    /**
     * Saved only when a place is known; restoring one in onViewCreated lets load go straight to
     * loadNear.
     */
    private static final String STATE_LATITUDE = "com.quavaren.wallaby.LATITUDE";
    private static final String STATE_LONGITUDE = "com.quavaren.wallaby.LONGITUDE";
    private static final String STATE_LOCATION_NAME = "com.quavaren.wallaby.LOCATION_NAME";

    public LocationDirectory _feature;
    public FeatureSupportInterface _featureSupport;
    public VolleyProvider _volleyProvider;
    public FragmentLocationDirectoryBinding binding;
    public LocationAdapter _adapter;
    /**
     * The locations request in flight, or null once it answers, fails or is cancelled; onStop
     * reads it to decide whether to reload.
     */
    public Request<?> _request;
    /**
     * The geocode request in flight, or null otherwise.
     */
    public Request<?> _geocodeRequest;
    /** The place the list is sorted by, null before there is one */
    public LatLng _location;
    /**
     * The name shown above the list, such as the searched place; null for a device or default
     * location, which hides that line.
     */
    public String _locationName;
    /**
     * Set on the first permission request so locate asks only once per fragment instance; the flag
     * is not saved with the state.
     */
    public boolean _askedPermission;
    /** Whether a locations request was cancelled at stop and must be made again at start */
    private boolean _reloadOnStart;
    /** The place being looked up, kept so a lookup cancelled at stop can be made again at start */
    private String _geocodeAddress;

    /**
     * Registered as a field so it exists before the fragment starts, as the activity result API
     * requires. Whatever the user answers, locate runs again. With the flag now set it does not
     * ask again, and if access is still denied it falls back to the default location.
     */
    public final ActivityResultLauncher<String[]> _locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> locate());

    public LocationDirectoryFragment() {
        super(R.layout.fragment_location_directory);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must provide both interfaces; the rethrow names what is missing.
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface and VolleyProvider");
        }
        Bundle args = getArguments();
        _feature = args != null ? args.getParcelable("com.quavaren.wallaby.feature") : null;
        // Failing at attach keeps every later method, all of which read the feature, from meeting
        // a null one.
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.feature");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentLocationDirectoryBinding.bind(view);
        // Consume touches so they don't reach views underneath
        view.setOnTouchListener((v, event) -> true);

        FeatureColors colors = _feature._colors;
        int foreground = colors._foreground;
        view.setBackgroundColor(colors._background);

        // An explicit title text wins; otherwise the feature's name is used only when titles are
        // shown. For example, no title text and _showTitle false leave no text, and the title area
        // then shows only if there is a title image.
        String titleText = !TextUtils.isEmpty(_feature._titleText) ? _feature._titleText
                : (_feature._showTitle ? _feature._name : null);
        boolean hasTitleImage = !TextUtils.isEmpty(_feature._titleImageLink);
        if (TextUtils.isEmpty(titleText) && !hasTitleImage) {
            binding.locationDirectoryTitle.setVisibility(View.GONE);
        } else {
            binding.locationDirectoryTitle.setBackgroundColor(_feature._titleBackgroundColor);
            if (hasTitleImage) {
                binding.locationDirectoryTitleImage.setImageUrl(_feature._titleImageLink,
                        _volleyProvider.getImageLoader());
            } else {
                binding.locationDirectoryTitleImage.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(titleText)) {
                binding.locationDirectoryTitleText.setVisibility(View.GONE);
            } else {
                binding.locationDirectoryTitleText.setTextColor(_feature._titleColor);
                binding.locationDirectoryTitleText.setText(titleText);
            }
        }

        // The search row only serves feeds sorted around a place; other feeds hide it.
        if (_feature.requiresLocation()) {
            binding.locationDirectorySearchField.setTextColor(foreground);
            binding.locationDirectorySearchField.setHintTextColor(FeatureColors.createHintColor(foreground));
            binding.locationDirectorySearchField.setOnEditorActionListener((v, actionId, event) -> {
                // Handles both the keyboard's search action and a hardware Enter key, on its down
                // event only, so one press starts one lookup.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    geocode(v.getText().toString());
                    return true;
                }
                return false;
            });
            ViewCompat.setBackgroundTintList(binding.locationDirectorySearchButton, colors._buttonBackground);
            binding.locationDirectorySearchButton.setTextColor(colors._buttonText);
            binding.locationDirectorySearchButton.setOnClickListener(this);
            binding.locationDirectoryLocationName.setTextColor(foreground);
        } else {
            binding.locationDirectorySearch.setVisibility(View.GONE);
        }
        // Hidden until updateLocationName has a name to show.
        binding.locationDirectoryLocationName.setVisibility(View.GONE);

        ListView list = view.findViewById(android.R.id.list);
        Resources res = getResources();
        // The image tag counts as used when unset; the divider then leaves room for images on the
        // left.
        boolean imageInList = XmlTagSettings.useTag(_feature._imageTag, true);
        list.setDivider(FeatureColors.createDividerDrawable(res, foreground,
                imageInList ? FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _adapter = new LocationAdapter();
        setListAdapter(_adapter);
        // The empty text is set only when there is an empty-text view.
        if (_emptyText != null) {
            _emptyText.setText(RichTextUtils.stringWithColor(_feature._colors._foreground,
                    getString(R.string.feature_feed_empty)));
        }
        // A saved place is reused, so a recreated fragment neither asks for the location nor
        // geocodes again.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LATITUDE)) {
            _location = new LatLng(savedInstanceState.getDouble(STATE_LATITUDE),
                    savedInstanceState.getDouble(STATE_LONGITUDE));
            _locationName = savedInstanceState.getString(STATE_LOCATION_NAME);
        }
        load();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_location != null) {
            outState.putDouble(STATE_LATITUDE, _location.latitude);
            outState.putDouble(STATE_LONGITUDE, _location.longitude);
            outState.putString(STATE_LOCATION_NAME, _locationName);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A lookup cut off at stop is repeated first. It ends in loadNear, which would replace any
        // reload, so the pending reload is dropped.
        if (_geocodeAddress != null) {
            String address = _geocodeAddress;
            _geocodeAddress = null;
            _reloadOnStart = false;
            geocode(address);
        } else if (_reloadOnStart) {
            _reloadOnStart = false;
            load();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records whether a locations request was cut off, before that request is cancelled and
        // cleared.
        _reloadOnStart = _request != null;
        if (_request != null) {
            _request.cancel();
            _request = null;
        }
        // The typed place is kept only while its lookup is in flight, so onStart repeats only an
        // unfinished lookup.
        if (_geocodeRequest != null) {
            _geocodeRequest.cancel();
            _geocodeRequest = null;
        } else {
            _geocodeAddress = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /** Loads the locations: around the current place for a feed that takes one, else from the cache or the feed. */
    public void load() {
        // Feeds that take a location never use the cache; with no known place, locate finds one
        // first.
        if (_feature.requiresLocation()) {
            if (_location != null) {
                loadNear(_location);
            } else {
                locate();
            }
            return;
        }

        List<LocationItem> cached;
        Long age;
        // The cache maps are static and shared by all instances, so both are read under the same
        // lock to get a matching list and store time.
        synchronized (LocationDirectory.__cache) {
            cached = LocationDirectory.__cache.get(_feature._id);
            age = LocationDirectory.__cacheAge.get(_feature._id);
        }
        // The age value is the time the list was stored. A list newer than CACHE_MAX_AGE is shown
        // straight away, with no request.
        if (cached != null && age != null && System.currentTimeMillis() - age < CACHE_MAX_AGE) {
            onResponse(cached);
            return;
        }
        // Shows progress and cancels any earlier request, so only the newest one can fill the
        // list.
        setListShown(false, isResumed());
        if (_request != null) {
            _request.cancel();
        }
        _request = _feature.getRequest(this, this);
        // The request is queued only when the feature builds one.
        if (_request != null) {
            _volleyProvider.getRequestQueue().add(_request);
        }
    }

    /**
     * Finds the place to sort by: the device's last known location when the app may read it (asking once), else
     * the feature's default location, else the user is asked to search for one.
     */
    public void locate() {
        // Also runs from the permission callback, which can arrive when the fragment is no longer
        // attached.
        if (!isAdded()) {
            return;
        }
        Context context = requireContext();
        // Either fine or coarse access is enough to read a last known location.
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Asks only once. The message explains the request while the system dialog is up, and the
        // launcher's callback calls locate again.
        if (!granted && !_askedPermission) {
            _askedPermission = true;
            showMessage(getString(R.string.feature_location_directory_need_location));
            _locationPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION});
            return;
        }

        // Without permission the device location is skipped. The default location is the fallback,
        // and with neither the user is told a location is needed.
        LatLng location = granted ? lastKnownLocation(context) : null;
        if (location == null) {
            location = _feature.getDefaultLocation();
        }
        if (location != null) {
            _location = location;
            // A device or default place has no name, which hides the name line.
            _locationName = null;
            loadNear(location);
        } else {
            showMessage(getString(R.string.feature_location_directory_need_location));
        }
    }

    public static LatLng lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            // Among the enabled providers, keeps the fix with the newest time; for example, a fix
            // from a minute ago beats one from an hour ago.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Permission can be withdrawn after the check; any fix found before the exception is
            // still used.
            Log.w(TAG, "No permission to read the location", e);
        }
        return best != null ? new LatLng(best.getLatitude(), best.getLongitude()) : null;
    }

    /** Loads the locations around latLng. */
    public void loadNear(LatLng latLng) {
        // Progress shows while the request runs, and updateLocationName shows the place's name if
        // it has one.
        setListShown(false, isResumed());
        updateLocationName();
        // An earlier request is cancelled so its answer cannot overwrite the list for the new
        // place.
        if (_request != null) {
            _request.cancel();
        }
        _request = _feature.getRequest(latLng, this, this);
        _volleyProvider.getRequestQueue().add(_request);
    }

    /** Looks up the place typed in, then loads the locations around it. */
    @SuppressWarnings("unchecked")
    public void geocode(String address) {
        // Empty or whitespace-only text is ignored with no message.
        if (TextUtils.isEmpty(address) || TextUtils.getTrimmedLength(address) == 0) {
            return;
        }
        // Only the latest lookup may set the place.
        if (_geocodeRequest != null) {
            _geocodeRequest.cancel();
        }
        setListShown(false, isResumed());
        // Kept so onStop and onStart can repeat the lookup if it is cut off.
        _geocodeAddress = address;
        // The trimmed text is URL-encoded into the geocode URL format.
        String url = getString(R.string.feature_location_directory_geocode_url_format, Uri.encode(address.trim()));
        // The listener is raw, so the response is cast to GeocodeResult inside it.
        _geocodeRequest = new GeocoderRequest(Request.Method.GET, url, null, (Response.Listener) response -> {
            _geocodeRequest = null;
            GeocoderRequest.GeocodeResult result = (GeocoderRequest.GeocodeResult) response;
            // No result, or a result without coordinates, counts as a failed lookup.
            if (result == null || result._location == null) {
                onGeocodeFailed();
                return;
            }
            _location = result._location;
            // The name from the lookup is preferred; the typed text is the fallback.
            _locationName = !TextUtils.isEmpty(result._name) ? result._name : address.trim();
            loadNear(_location);
        }, error -> {
            _geocodeRequest = null;
            Log.w(TAG, "Geocoding failed: " + error.getMessage());
            onGeocodeFailed();
        });
        _volleyProvider.getRequestQueue().add(_geocodeRequest);
    }

    public void onGeocodeFailed() {
        // The alert needs the child fragment manager, so an answer that arrives after detach does
        // nothing.
        if (!isAdded()) {
            return;
        }
        // The list shows again with whatever it held, under the failure alert.
        setListShown(true, isResumed());
        AlertDialogFragment.newInstance(0, R.string.feature_location_directory_geocode_failed, false)
                .show(getChildFragmentManager(), "alert");
    }

    public void updateLocationName() {
        // The name line is part of the view, so nothing is shown while there is none.
        if (binding == null) {
            return;
        }
        if (!TextUtils.isEmpty(_locationName)) {
            binding.locationDirectoryLocationName.setText(
                    getString(R.string.feature_location_directory_near_format, _locationName));
            binding.locationDirectoryLocationName.setVisibility(View.VISIBLE);
        } else {
            binding.locationDirectoryLocationName.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(List<LocationItem> response) {
        // Cleared first so onStop knows nothing is in flight.
        _request = null;
        ArrayList<LocationItem> items = new ArrayList<>(response != null ? response.size() : 0);
        String message = null;
        if (response != null) {
            int maxDistance = _feature._maxDistance;
            // Filtering needs a known place, a feed that takes one and a positive maximum; a
            // maximum of 0 or less means no limit.
            boolean filter = _location != null && _feature.requiresLocation() && maxDistance > 0;
            // For example, a maximum of 5 is 8046.7 meters in miles and 5000 meters in kilometers.
            float maxMeters = maxDistance * (_feature._isMiles ? METERS_PER_MILE : 1000f);
            for (LocationItem item : response) {
                if (!filter || item._distance <= maxMeters) {
                    items.add(item);
                }
            }
            // A list emptied by the filter says nothing is within the maximum distance; an empty
            // feed or a failed load falls back to the general empty message.
            if (items.isEmpty() && filter) {
                message = getString(_feature._isMiles ? R.string.feature_location_directory_none_within_miles_format
                        : R.string.feature_location_directory_none_within_kilometers_format, maxDistance);
            }
        }
        if (items.isEmpty() && message == null) {
            message = getString(R.string.feature_feed_empty);
        }
        // The adapter and views may be gone when an answer arrives late, so each is checked.
        if (_adapter != null) {
            _adapter.set(items, message);
        }
        if (getView() != null) {
            setListShown(true, isResumed());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onErrorResponse(VolleyError error) {
        _request = null;
        // An error carrying a cached response shows that response as if it were fresh.
        if (error instanceof VolleyErrorWithCachedResponse) {
            try {
                onResponse((List<LocationItem>) ((VolleyErrorWithCachedResponse) error).response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
            }
        }
        Log.e(TAG, "Error loading locations: " + (error != null ? error.getMessage() : null), error);
        // With no usable data, null gives an empty list with the empty-feed message.
        onResponse(null);
    }

    /** Shows message in place of the list. */
    public void showMessage(String message) {
        // Replaces the list with the message row alone.
        if (_adapter != null) {
            _adapter.set(new ArrayList<>(0), message);
        }
        if (getView() != null) {
            setListShown(true, isResumed());
        }
    }

    @Override
    public void onListItemClick(int position) {
        // The message row is disabled, but getItem also returns null for it, so a tap there does
        // nothing.
        LocationItem item = _adapter.getItem(position);
        if (item == null) {
            return;
        }
        Fragment fragment = new LocationDetailFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("feature", _feature);
        args.putParcelable("item", item);
        fragment.setArguments(args);
        // The host shows the detail fragment in the way the feature's detail display type says.
        _featureSupport.showFeatureContentFragment(this, _feature._detailDisplayType, fragment);
    }

    @Override
    public void onClick(View view) {
        // The binding is checked because a click can arrive as the view is taken down.
        if (view.getId() == R.id.locationDirectorySearchButton && binding != null) {
            geocode(binding.locationDirectorySearchField.getText().toString());
        }
    }

    /** The locations, or a single row saying why there are none. */
    public class LocationAdapter extends BaseAdapter {

        public final ArrayList<LocationItem> _items = new ArrayList<>();
        public String _message;

        /**
         * The message is kept only for an empty list; with items it is dropped.
         */
        public void set(List<LocationItem> items, String message) {
            _items.clear();
            _items.addAll(items);
            _message = items.isEmpty() ? message : null;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // An empty list shows one row for the message, or no row when there is no message.
            return _items.isEmpty() ? (_message != null ? 1 : 0) : _items.size();
        }

        @Override
        public LocationItem getItem(int position) {
            return position < _items.size() ? _items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a location row and type 1 the message row, so ListView never recycles a
            // message view into a location row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one type, since the message row only exists when there are no items.
            return _items.isEmpty() ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only location rows can be tapped.
            return !_items.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            int foreground = _feature._colors._foreground;
            if (_items.isEmpty()) {
                // By its view type, a recycled view here is a message row, so binding it is
                // enough.
                LocationEmptyListItemBinding empty = convertView != null
                        ? LocationEmptyListItemBinding.bind(convertView)
                        : LocationEmptyListItemBinding.inflate(inflater, parent, false);
                empty.locationEmptyText.setTextColor(foreground);
                empty.locationEmptyText.setText(_message);
                return empty.getRoot();
            }

            LocationListItemBinding holder;
            // The holder is stored in the view's tag. Colors are set only when the row is first
            // inflated, since they do not change from item to item.
            if (convertView != null && convertView.getTag() instanceof LocationListItemBinding) {
                holder = (LocationListItemBinding) convertView.getTag();
            } else {
                holder = LocationListItemBinding.inflate(inflater, parent, false);
                holder.locationItemName.setTextColor(foreground);
                holder.locationItemSubtitle.setTextColor(foreground);
                holder.locationItemAddress.setTextColor(foreground);
                holder.locationItemPhone.setTextColor(foreground);
                holder.locationItemDistance.setTextColor(_feature._pinColor);
                holder.getRoot().setTag(holder);
            }

            LocationItem item = _items.get(position);
            holder.locationItemName.setText(XmlTagSettings.textValue(_feature._nameTag, item._name));
            setTagText(holder.locationItemSubtitle, _feature._subtitleTag, item._subtitle);
            setTagText(holder.locationItemAddress, _feature._addressTag, item._address);
            setTagText(holder.locationItemPhone, _feature._phoneTag, item._phone);

            if (XmlTagSettings.useTag(_feature._imageTag, true) && !TextUtils.isEmpty(item._imageLink)) {
                holder.locationItemImage.setVisibility(View.VISIBLE);
                holder.locationItemImage.setImageUrl(item._imageLink, _volleyProvider.getImageLoader());
            } else {
                // The image URL is cleared before hiding, so a recycled row does not keep the
                // previous item's image.
                holder.locationItemImage.setImageUrl(null, _volleyProvider.getImageLoader());
                holder.locationItemImage.setVisibility(View.GONE);
            }

            // Distances show only when the list is sorted around a place. Meters are divided by
            // the unit; for example, 2414 m becomes about 1.5 miles or 2.414 kilometers before
            // formatting.
            if (_location != null && _feature.requiresLocation()) {
                holder.locationItemDistance.setVisibility(View.VISIBLE);
                holder.locationItemDistance.setText(_feature._isMiles
                        ? getString(R.string.feature_location_directory_distance_miles_format, item._distance / METERS_PER_MILE)
                        : getString(R.string.feature_location_directory_distance_kilometers_format, item._distance / 1000.0f));
            } else {
                holder.locationItemDistance.setVisibility(View.GONE);
            }
            return holder.getRoot();
        }

        /**
         * Shows a field only when its tag is used (true when unset) and the value is non-empty;
         * otherwise the view is hidden so an empty line takes no space.
         */
        public void setTagText(android.widget.TextView view, XmlTagSettings tag, String value) {
            if (XmlTagSettings.useTag(tag, true) && !TextUtils.isEmpty(value)) {
                view.setVisibility(View.VISIBLE);
                view.setText(XmlTagSettings.textValue(tag, value));
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }
}
