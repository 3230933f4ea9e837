package com.quavaren.registration;

import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

class GigyaClientClosure3 extends GigyaClient.GigyaResponseListener {
    public final GigyaClient gigyaClient;
    public final String regToken;

    public GigyaClientClosure3(GigyaClient gigyaClient, String str) {
        super();
        this.gigyaClient = gigyaClient;
        this.regToken = str;
    }

    @Override
    public final void onLoadComplete(JSONObject jSONObject) {
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        try {
            JSONObject jSONObject2 = jSONObject.getJSONObject("profile");
            String birthday = null;

            if (jSONObject2.has("birthYear") && jSONObject2.has("birthMonth") && jSONObject2.has("birthDay")) {
                birthday = "" + jSONObject2.optInt("birthYear") + "-" + jSONObject2.optInt("birthMonth") + "-" + jSONObject2.optInt("birthDay");
            }
            GigyaLoginFragment gigyaLoginFragment = gigyaClient._loginFragment;
            if (gigyaLoginFragment != null) {
                gigyaLoginFragment.showSocialSignup(regToken, jSONObject2.optString("email"), jSONObject2.optString("firstName"), jSONObject2.optString("lastName"), jSONObject2.optString("gender"), jSONObject2.optString("zip"), birthday);
            } else {
                gigyaClient._loginFragment = GigyaLoginFragment.newSocialRegistrationInstance(regToken, jSONObject2.optString("email"), jSONObject2.optString("firstName"), jSONObject2.optString("lastName"), jSONObject2.optString("gender"), jSONObject2.optString("zip"), birthday);
                gigyaClient._loginFragment._gigyaClient = gigyaClient;
                FragmentTransaction beginTransaction = gigyaClient.activity.getSupportFragmentManager().beginTransaction();
                beginTransaction.add(gigyaClient._loginFragmentContainerId, gigyaClient._loginFragment);
                beginTransaction.commit();
                gigyaClient.provider.loginStarted();
            }
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException getting profile from accounts.getAccountInfo for incomplete registration: " + e.getMessage());
            onLoadError(-13, null, jSONObject);
        }
    }

    @Override
    public final void onLoadError(int i, String str, JSONObject jSONObject) {
        Log.w("GigyaClient", "onLoadError during get account info for incomplete social registration: " + i + " " + str);
        gigyaClient._loading.dismissAllowingStateLoss();
    }
}
