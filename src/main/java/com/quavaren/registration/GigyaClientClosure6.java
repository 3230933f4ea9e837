package com.quavaren.registration;

import android.text.TextUtils;
import android.util.Log;

import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import org.json.JSONObject;

class GigyaClientClosure6 extends GigyaClient.GigyaResponseListener {
    public final GigyaClient gigyaClient;

    public GigyaClientClosure6(GigyaClient gigyaClient) {
        super();
        this.gigyaClient = gigyaClient;
    }

    @Override
    public final void onLoadComplete(JSONObject response) {
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false).show(gigyaClient.activity.getSupportFragmentManager(), "alert");
    }

    @Override
    public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
        GigyaClient gigyaClient = this.gigyaClient;
        gigyaClient._loading.dismissAllowingStateLoss();
        Log.w("GigyaClient", "onLoadError " + "accounts.resetPassword" + " " + errorCode + " " + errorMessage);

        String msg;

        if (TextUtils.isEmpty(errorMessage)) {
            msg = gigyaClient.activity.getString(R.string.triton_recover_failed);
        } else {
            msg = errorMessage;
        }

        AlertDialogFragment.newInstance(gigyaClient.activity.getString(R.string.triton_recover_not_sent), msg, false).show(gigyaClient.activity.getSupportFragmentManager(), "alert");
    }
}
