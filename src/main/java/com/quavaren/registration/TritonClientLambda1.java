package com.quavaren.registration;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.radio.station.WAVA.FM.R;

import org.json.JSONObject;

final class TritonClientLambda1 implements GraphRequest.Callback {
    private final TritonClient tritonClient;

    TritonClientLambda1(TritonClient tritonClient) {
        this.tritonClient = tritonClient;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        FacebookRequestError error = response.getError();
        ProgressDialogFragment loading = tritonClient._loading;
        FragmentActivity activity = tritonClient.activity;

        JSONObject data = response.getJSONObject();
        if (data != null && error == null) {
            String socialId = data.optString("id");
            String email = data.optString("email");
            if (TextUtils.isEmpty(email)) {
                if (loading.isAdded()) loading.dismissAllowingStateLoss();
                Log.e("TritonClient", "Missing email property in Facebook data.");
                AlertDialogFragment.newInstance(0, R.string.triton_facebook_failed, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            } else {
                final String siteId = tritonClient._siteId;
                String token = TritonClient.getToken(tritonClient._secret, siteId + "1" + socialId + email);

                StringBuilder sb = new StringBuilder();
                sb.append("LookUpSocialAccount/?")
                        .append("siteID=").append(siteId)
                        .append("&socialProviderID=1")
                        .append("&socialID=").append(socialId)
                        .append("&email=").append(Uri.encode(email))
                        .append("&partnerName=").append(tritonClient._partnerName)
                        .append("&token=").append(token)
                        .append("&autoLink=false");
                String url = sb.toString();
                TritonClient.TritonXmlHandler handler = new TritonClient.TritonXmlHandler(TritonClient.LOOKUP_SOCIAL_TAGS);
                if (!loading.isAdded()) {
                    loading.show(activity.getSupportFragmentManager(), "triton loading");
                }
                tritonClient.call(url, handler, new FacebookLookupHandler(tritonClient, handler, email, data));
            }
        } else {
            Log.e("TritonClient", "Error getting user data from Facebook: " + (error == null ? "no error message" : error.getErrorMessage()));
            loading.dismissAllowingStateLoss();
            AlertDialogFragment.newInstance(0, R.string.triton_facebook_failed, false)
                    .show(activity.getSupportFragmentManager(), "alert");
        }
    }
}
