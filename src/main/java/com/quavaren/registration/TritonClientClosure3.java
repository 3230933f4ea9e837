package com.quavaren.registration;

import android.util.Log;

class TritonClientClosure3 extends TritonClient.TritonLoadHandler {
    private final TritonClient tritonClient;

    TritonClientClosure3(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
        super(handler);
        this.tritonClient = tritonClient;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();
        String message = handler.getValue("Message");
        String authToken = null;
        String authTokenId = null;
        boolean success = "SUCCESS".equals(handler.getValue("Status"));
        if (success) {
            if (message != null) {
                String[] tokenAndId = message.split("\\|");
                if (tokenAndId.length > 1) {
                    authToken = tokenAndId[0];
                    authTokenId = tokenAndId[1];
                }
            }
            if (authToken == null) {
                Log.e("TritonClient", "Message not in expected format while getting auth token: " + message);
            }
        } else {
            Log.e("TritonClient", "Did not receive SUCCESS while getting auth token: " + message);
        }
        tritonClient.continueToLoyaltySite(authToken, authTokenId);
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();
        String error = handler._isSyncError
                ? "Error getting auth token: " + handler.getErrorMessage()
                : "IO or parse error while getting auth token.";
        Log.e("TritonClient", error);
        tritonClient.continueToLoyaltySite(null, null);
    }
}
