/*
 * Turns a geocoding JSON response into a GeocodeResult that holds a display name and a LatLng. It
 * reads only the first entry of results, and only when status is "OK"; otherwise the result is
 * null. The name comes from the locality and top-level administrative area components, and the
 * coordinates come from geometry.location.
 */
package com.quavaren.wallaby.volley;

import android.text.TextUtils;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderRequest extends JsonObjectRequest {

    /**
     * _name may be null when neither a city nor a state was found.
     */
    public static class GeocodeResult {

        public final String _name;
        public final LatLng _location;

        public GeocodeResult(String name, LatLng location) {
            _name = name;
            _location = location;
        }
    }

    @Override
    public final Object createFromJsonObject(JSONObject json) throws JSONException {
        GeocodeResult geocodeResult = null;
        if ("OK".equals(json.getString("status"))) {
            JSONArray results = json.getJSONArray("results");
            if (results.length() > 0) {
                JSONObject result = results.getJSONObject(0);

                String city = null;
                String state = null;

                JSONArray components = result.optJSONArray("address_components");
                if (components != null) {
                    // stop once both the city and the state have been found
                    for (int i = 0, c = components.length(); i < c && (city == null || state == null); i++) {
                        JSONObject component = components.getJSONObject(i);
                        JSONArray types = component.getJSONArray("types");
                        // Both loops stop once the city and the state are both set. Until then, a
                        // later locality component replaces an earlier city.
                        for (int j = 0, t = types.length(); j < t && (city == null || state == null); j++) {
                            String type = types.getString(j);
                            if ("locality".equals(type)) {
                                city = component.getString("long_name");
                            } else if ("administrative_area_level_1".equals(type)) {
                                // The short form of the state is preferred, with long_name used
                                // when short_name is missing or empty.
                                state = component.optString("short_name");
                                if (TextUtils.isEmpty(state)) {
                                    state = component.getString("long_name");
                                }
                            }
                        }
                    }
                }
                // City Austin and state TX give "Austin, TX". A city alone gives "Austin", a state
                // alone gives "TX", and neither leaves the name null.
                String name = null;
                if (!TextUtils.isEmpty(city)) {
                    if (!TextUtils.isEmpty(state)) {
                        name = city + ", " + state;
                    } else {
                        name = city;
                    }
                } else if (!TextUtils.isEmpty(state)) {
                    name = state;
                }

                // geometry.location, lat and lng are required. If any of them is absent, a
                // JSONException is thrown instead of returning a result without coordinates.
                JSONObject latLngJson = result.getJSONObject("geometry")
                        .getJSONObject("location");
                LatLng location = new LatLng(latLngJson.getDouble("lat"), latLngJson.getDouble("lng"));

                geocodeResult = new GeocodeResult(name, location);
            }
        }
        return geocodeResult;
    }

    public GeocoderRequest(int method, String url, String requestBody, Response.Listener listener,
                            Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }
}
