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
            JSONArray jSONArray = jsonObject.getJSONArray("results");
            if (jSONArray.length() < 1) {
                Log.e("GigyaClient", "No results geocoding zip code: " + registrationListener._zip);
                registrationListener.onLoadError(-9, null, null);
                return;
            } else {
                JSONArray jSONArray2 = jSONArray.getJSONObject(0).getJSONArray("address_components");
                int length = jSONArray2.length();
                for (int i = 0; i < length; i++) {
                    if (registrationListener._city != null && registrationListener._state != null && registrationListener._country != null) {
                        break;
                    }
                    JSONObject jSONObject = jSONArray2.getJSONObject(i);
                    String string = jSONObject.getString("short_name");
                    JSONArray jSONArray3 = jSONObject.getJSONArray("types");
                    int length2 = jSONArray3.length();
                    for (int i2 = 0; i2 < length2; i2++) {
                        String string2 = jSONArray3.getString(i2);
                        if ("locality".equals(string2)) {
                            registrationListener._city = string;
                            break;
                        } else if ("administrative_area_level_1".equals(string2)) {
                            registrationListener._state = string;
                            break;
                        } else if ("country".equals(string2)) {
                            registrationListener._country = string;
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
