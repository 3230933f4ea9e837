/*
 * Handles the result of a Triton lookup made for a Facebook user. A non-empty MemberID logs the
 * user in. Otherwise registration starts, and when Facebook supplies a location name that name is
 * first geocoded so PostalCodeCallback can pass a postal code along. A lookup error logs and shows
 * a failure alert. The loading dialog, activity and request queue all come from the shared
 * TritonClient.
 */
package com.quavaren.registration;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.radio.station.WAVA.FM.R;

import org.json.JSONObject;

class FacebookLookupHandler extends TritonClient.TritonLoadHandler {
    private final TritonClient tritonClient;
    private final String facebookEmail;
    private final JSONObject facebookData;

    FacebookLookupHandler(TritonClient tritonClient, TritonClient.TritonXmlHandler handler, String facebookEmail, JSONObject facebookData) {
        super(handler);
        this.tritonClient = tritonClient;
        this.facebookEmail = facebookEmail;
        this.facebookData = facebookData;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        String memberId = handler.getValue("MemberID");
        // Only an empty MemberID leads to registration; any non-empty value is treated as an
        // existing account and logged in directly.
        if (memberId.length() > 0) {
            tritonClient._loading.dismissAllowingStateLoss();
            TritonClient.storeLogin(tritonClient, memberId, facebookEmail, "", true);
        } else {
            JSONObject location = facebookData.optJSONObject("location");
            String locationName = location != null ? location.optString("name") : null;
            // With no location name there is nothing to geocode, so registration goes ahead at
            // once with a null postal code.
            if (TextUtils.isEmpty(locationName)) {
                tritonClient.facebookRegistration(facebookData, null);
            } else {
                ProgressDialogFragment loading = tritonClient._loading;
                // Checking isAdded avoids showing the same dialog fragment twice when it is
                // already on screen.
                if (!loading.isAdded()) {
                    loading.show(tritonClient.activity.getSupportFragmentManager(), "triton loading");
                }
                // Geocode the Facebook location name to look up a postal code for registration
                String url = tritonClient._geocodeUrl + "?address=" + Uri.encode(locationName)
                        + "&sensor=false";
                // One callback class handles both success and error, and both paths end in
                // facebookRegistration, so a failed geocode still lets registration continue, only
                // without a postal code.
                Request<JSONObject> request = new JsonObjectRequest(url,
                        new PostalCodeCallback(tritonClient, facebookData),
                        new PostalCodeCallback(tritonClient, facebookData));
                // Tagging with the client lets every request from it be cancelled together through
                // Volley's cancelAll.
                request.setTag(tritonClient);
                tritonClient.provider.getRequestQueue().add(request);
            }
        }
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        // The dialog is dismissed before the alert appears, using the state-loss variant so this
        // still works after the activity has saved its state.
        tritonClient._loading.dismissAllowingStateLoss();
        String error = handler._isSyncError
                ? "Triton error in callLookUpSocialAccount: " + handler.getErrorMessage()
                : "Network or parse error in callLookUpSocialAccount.";
        Log.e("TritonClient", error);
        AlertDialogFragment.newInstance(0, R.string.triton_create_failed, false).show(tritonClient.activity.getSupportFragmentManager(), "alert");
    }
}
