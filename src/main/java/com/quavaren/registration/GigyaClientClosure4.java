package com.quavaren.registration;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.radio.station.WAVA.FM.R;

import org.json.JSONException;
import org.json.JSONObject;

class GigyaClientClosure4 extends GigyaClient.GigyaResponseListener {

    public final GigyaClient gigyaClient;
    public final String regToken;

    public GigyaClientClosure4(GigyaClient gigyaClient, String regToken) {
        this.gigyaClient = gigyaClient;
        this.regToken = regToken;
    }

    @Override
    public final void onLoadComplete(JSONObject response) {
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        try {
            JSONObject profile = response.getJSONObject("profile");
            GigyaClient.storeLogin(gigyaClient, response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", gigyaClient._socialType);
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException getting profile or UID from accounts.finalizeRegistration: " + e.getMessage());
            onLoadError(-11, null, response);
        }
    }

    @Override
    public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
        Log.w("GigyaClient", "onLoadError during finalize social registration: " + errorCode + " " + errorMessage);

        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        
        FragmentActivity activity = gigyaClient.activity;
        ProgressDialogFragment loading = gigyaClient._loading;

        if (errorCode == 206001) {
            String realToken;

            if (response != null && response.has("regToken")) {
                realToken = response.optString("regToken");
            } else {
                realToken = this.regToken;
            }

            if (!loading.isAdded()) {
                loading.show(activity.getSupportFragmentManager(), "gigya loading");
            }

            gigyaClient.call(gigyaClient
                    .createBuilder("accounts.getAccountInfo")
                    .appendQueryParameter("regToken", realToken)
                    .build(), new GigyaClientClosure3(gigyaClient, realToken));
        } else if (errorCode == 206002) {
            if (loading.isAdded()) {
                loading.dismissAllowingStateLoss();
            }
            AlertDialogFragment.newInstance(0, R.string.gigya_pending_verification, false).show(activity.getSupportFragmentManager(), "alert");
        }
    }

}
