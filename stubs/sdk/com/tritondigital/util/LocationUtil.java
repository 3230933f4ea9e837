// Stand-in for the Triton Digital SDK's LocationUtil (not served by any registry): keeps the last known network location for ad requests.
package com.tritondigital.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public final class LocationUtil {
    private static final String TAG = "LocationUtil";

    /** The last network location fetched, read by AdRequestBuilder */
    public static Location _location;

    /** Needs a location permission, which the caller checks. */
    @SuppressWarnings("MissingPermission")
    public static void prefetchNetworkLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Log.d(TAG, "network location " + location);
        if (location != null) {
            _location = location;
        }
    }
}
