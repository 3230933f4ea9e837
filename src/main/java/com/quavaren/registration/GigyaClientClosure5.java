package com.quavaren.registration;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class GigyaClientClosure5 extends GigyaClient.GigyaResponseListener {
    public final GigyaClient gigyaClient;

    public GigyaClientClosure5(GigyaClient gigyaClient) {
        super();
        this.gigyaClient = gigyaClient;
    }

    @Override
    public final void onLoadComplete(JSONObject response) {
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        try {
            JSONObject profile = response.getJSONObject("profile");
            GigyaClient.storeLogin(gigyaClient, response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", gigyaClient._socialType);
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException getting profile or UID from accounts.getAccountInfo: " + e.getMessage());
            onLoadError(-12, null, response);
        }
    }

    @Override
    public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
        Log.w("GigyaClient", "onLoadError " + "getting account info for social login" + " " + errorCode + " " + errorMessage);
        this.gigyaClient._loading.dismissAllowingStateLoss();
    }
}
