// Stand-in for the Triton Digital SDK's AdRequestBuilder (not served by any registry): builds the ad request URL from the host (e),
// the query parameters added, and, when location use is on (c), the location LocationUtil fetched.
package com.tritondigital.ads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.tritondigital.util.LocationUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequestBuilder {
    public final Context b;
    /** Whether the request carries the device location */
    public boolean c;
    /** Ad server endpoint */
    public Uri e;
    public final LinkedHashMap<String, String> _queryParameters = new LinkedHashMap<>();

    public AdRequestBuilder(Context context) {
        b = context;
    }

    /** Adds a query parameter; a null value leaves the parameter out. */
    public void addQueryParameter(String name, String value) {
        if (value != null) {
            _queryParameters.put(name, value);
        }
    }

    public String build() {
        Uri.Builder builder = e.buildUpon();
        for (Map.Entry<String, String> parameter : _queryParameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        Location location = LocationUtil._location;
        if (c && location != null) {
            builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            builder.appendQueryParameter("long", String.valueOf(location.getLongitude()));
        }
        return builder.build().toString();
    }
}
