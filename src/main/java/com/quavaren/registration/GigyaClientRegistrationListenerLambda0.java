package com.quavaren.registration;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GigyaClientRegistrationListenerLambda0 implements Response.Listener, Response.ErrorListener {

    public final GigyaClient.RegistrationListener listener;

    public GigyaClientRegistrationListenerLambda0(GigyaClient.RegistrationListener listener) {
        this.listener = listener;
    }

    @Override // com.android.volley.Response.Listener
    public final void onResponse(Object obj) {
        GigyaClient.RegistrationListener registrationListener = this.listener;
        JSONObject jsonObject = (JSONObject) obj;
        try {
            if (!"OK".equals(jsonObject.getString("status"))) {
                Log.e("GigyaClient", "Error geocoding zip code: " + jsonObject.getString("status") + " " + jsonObject.optString("error_message", "no message"));
                registrationListener.onLoadError(-7, null, null);
                return;
            }
            JSONArray results = jsonObject.getJSONArray("results");
            if (results.length() < 1) {
                Log.e("GigyaClient", "No results geocoding zip code: " + registrationListener._zip);
                registrationListener.onLoadError(-9, null, null);
                return;
            } else {
                JSONArray components = results.getJSONObject(0).getJSONArray("address_components");
                int componentCount = components.length();
                for (int i = 0; i < componentCount; i++) {
                    if (registrationListener._city != null && registrationListener._state != null && registrationListener._country != null) {
                        break;
                    }
                    JSONObject component = components.getJSONObject(i);
                    String shortName = component.getString("short_name");
                    JSONArray types = component.getJSONArray("types");
                    int typeCount = types.length();
                    for (int j = 0; j < typeCount; j++) {
                        String type = types.getString(j);
                        if ("locality".equals(type)) {
                            registrationListener._city = shortName;
                            break;
                        } else if ("administrative_area_level_1".equals(type)) {
                            registrationListener._state = shortName;
                            break;
                        } else if ("country".equals(type)) {
                            registrationListener._country = shortName;
                            break;
                        }
                    }
                }
            }
            if (registrationListener._socialType != 0) {
                registrationListener.finalizeSocialLogin();
                return;
            }
            Uri call = registrationListener.gigyaClient.createBuilder("accounts.initRegistration").build();
            registrationListener.gigyaClient.call(call, registrationListener);
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException parsing geocoding response: " + e.getMessage(), e);
            registrationListener.onLoadError(-8, null, null);
        }
    }

    @Override // com.android.volley.Response.ErrorListener
    public final void onErrorResponse(VolleyError volleyError) {
        GigyaClient.RegistrationListener registrationListener = this.listener;
        Log.e("GigyaClient", "Error geocoding zip code: " + volleyError.getMessage(), volleyError);
        registrationListener.onLoadError(-6, null, null);
    }
}
