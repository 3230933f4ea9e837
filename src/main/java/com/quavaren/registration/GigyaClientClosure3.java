package com.quavaren.registration;

import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

class GigyaClientClosure3 extends GigyaClient.GigyaResponseListener {
    public final GigyaClient gigyaClient;
    public final String regToken;

    public GigyaClientClosure3(GigyaClient gigyaClient, String regToken) {
        super();
        this.gigyaClient = gigyaClient;
        this.regToken = regToken;
    }

    @Override
    public final void onLoadComplete(JSONObject response) {
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        try {
            JSONObject profile = response.getJSONObject("profile");
            String birthday = null;

            if (profile.has("birthYear") && profile.has("birthMonth") && profile.has("birthDay")) {
                birthday = "" + profile.optInt("birthYear") + "-" + profile.optInt("birthMonth") + "-" + profile.optInt("birthDay");
            }
            GigyaLoginFragment gigyaLoginFragment = gigyaClient._loginFragment;
            if (gigyaLoginFragment != null) {
                gigyaLoginFragment.showSocialSignup(regToken, profile.optString("email"), profile.optString("firstName"), profile.optString("lastName"), profile.optString("gender"), profile.optString("zip"), birthday);
            } else {
                gigyaClient._loginFragment = GigyaLoginFragment.newSocialRegistrationInstance(regToken, profile.optString("email"), profile.optString("firstName"), profile.optString("lastName"), profile.optString("gender"), profile.optString("zip"), birthday);
                gigyaClient._loginFragment._gigyaClient = gigyaClient;
                FragmentTransaction beginTransaction = gigyaClient.activity.getSupportFragmentManager().beginTransaction();
                beginTransaction.add(gigyaClient._loginFragmentContainerId, gigyaClient._loginFragment);
                beginTransaction.commit();
                gigyaClient.provider.loginStarted();
            }
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException getting profile from accounts.getAccountInfo for incomplete registration: " + e.getMessage());
            onLoadError(-13, null, response);
        }
    }

    @Override
    public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
        Log.w("GigyaClient", "onLoadError during get account info for incomplete social registration: " + errorCode + " " + errorMessage);
        gigyaClient._loading.dismissAllowingStateLoss();
    }
}
