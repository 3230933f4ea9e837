/*
 * Reads a geocoding response for a Facebook location, looks for a postal code and then continues
 * Facebook registration. Every outcome reaches facebookRegistration: a found code is passed on,
 * while a non-OK status, a JSON error or a network error pass null.
 */
package com.quavaren.registration;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PostalCodeCallback implements Response.Listener<JSONObject>, Response.ErrorListener {
    private final TritonClient tritonClient;
    private final JSONObject facebookData;

    PostalCodeCallback(TritonClient tritonClient, JSONObject facebookData) {
        this.tritonClient = tritonClient;
        this.facebookData = facebookData;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("TritonClient", "Network error geocoding lat lng zip: " + error.getMessage(), error);
        tritonClient.facebookRegistration(facebookData, null);
    }

    @Override
    public void onResponse(JSONObject response) {
        String postalCode = null;
        try {
            // Any status other than "OK" skips parsing and leaves postalCode null.
            if ("OK".equals(response.getString("status"))) {
                JSONArray results = response.getJSONArray("results");
                // Only the first result is examined; an empty results array throws JSONException,
                // which the catch below handles.
                JSONArray components = results.getJSONObject(0).getJSONArray("address_components");
                int componentsLength = components.length();
                // Both loops stop once a code is found, so the first matching component wins. For
                // example, with components [locality, postal_code "62701"], the match comes at
                // i=1, j=0.
                for (int i = 0; i < componentsLength && postalCode == null; i++) {
                    JSONObject component = components.getJSONObject(i);
                    JSONArray types = component.getJSONArray("types");
                    int typesLength = types.length();
                    for (int j = 0; j < typesLength && postalCode == null; j++) {
                        if ("postal_code".equals(types.getString(j))) {
                            postalCode = component.getString("short_name");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // The error is logged and registration still goes ahead, here with postalCode still
            // null.
            Log.e("TritonClient", "Error getting results > 0 > address_components with type postal_code from map data: " + e.getMessage(), e);
        }

        tritonClient.facebookRegistration(facebookData, postalCode);
    }
}
