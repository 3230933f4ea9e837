package com.quavaren.registration;

import android.text.TextUtils;
import android.util.Log;

import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import org.json.JSONException;
import org.json.JSONObject;

class GigyaClientClosure2 extends GigyaClient.GigyaResponseListener {

    public final GigyaClient gigyaClient;
    public final String email;
    public final String password;

    public GigyaClientClosure2(GigyaClient gigyaClient, String email, String password) {
        super();
        this.gigyaClient = gigyaClient;
        this.email = email;
        this.password = password;
    }

    @Override
    public final void onLoadComplete(JSONObject response) {
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        try {
            GigyaClient.storeLogin(gigyaClient, response.getString("UID"), email, password, 0);
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException parsing response for accounts.login: " + e.getMessage());
            onLoadError(-3, null, null);
        }
    }

    @Override
    public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
        Log.w("GigyaClient", "onLoadError " + "accounts.login" + " " + errorCode + " " + errorMessage);
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();

        String msg = TextUtils.isEmpty(errorMessage) ? gigyaClient.activity.getString(R.string.triton_invalid_login) : errorMessage;

        AlertDialogFragment.newInstance((String)null, msg, false)
                .show(gigyaClient.activity.getSupportFragmentManager(), "alert");

    }

}
