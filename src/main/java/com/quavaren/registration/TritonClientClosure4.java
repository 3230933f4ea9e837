package com.quavaren.registration;

import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

class TritonClientClosure4 extends TritonClient.TritonLoadHandler {
    private final TritonClient tritonClient;

    TritonClientClosure4(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
        super(handler);
        this.tritonClient = tritonClient;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();

        AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false)
                .show(tritonClient.activity.getSupportFragmentManager(), "alert");
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();
        String detail = handler._isSyncError
                ? handler.getErrorMessage()
                : tritonClient.activity.getString(R.string.triton_recover_failed);

        AlertDialogFragment.newInstance(
                tritonClient.activity.getString(R.string.triton_recover_not_sent),
                detail,
                false
        ).show(tritonClient.activity.getSupportFragmentManager(), "alert");
    }
}
