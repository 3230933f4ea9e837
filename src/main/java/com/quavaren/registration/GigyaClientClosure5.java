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
    public final void onLoadComplete(JSONObject jSONObject) {
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        try {
            JSONObject jSONObject2 = jSONObject.getJSONObject("profile");
            GigyaClient._access$300(gigyaClient, jSONObject.getString("UID"), jSONObject2.getString("firstName") + " " + jSONObject2.getString("lastName"), "", gigyaClient._socialType);
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException getting profile or UID from accounts.getAccountInfo: " + e.getMessage());
            onLoadError(-12, null, jSONObject);
        }
    }

    @Override
    public final void onLoadError(int i, String str, JSONObject jSONObject) {
        Log.w("GigyaClient", "onLoadError " + "getting account info for social login" + " " + i + " " + str);
        this.gigyaClient._loading.dismissAllowingStateLoss();
    }
}
