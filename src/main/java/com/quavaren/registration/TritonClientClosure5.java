package com.quavaren.registration;

import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

class TritonClientClosure5 extends TritonClient.TritonLoadHandler {
    private final TritonClient tritonClient;
    private final String email;
    private final String password;

    TritonClientClosure5(TritonClient tritonClient, TritonClient.TritonXmlHandler handler, String email, String password) {
        super(handler);
        this.tritonClient = tritonClient;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();
        String memberId = handler.getValue("memberID");
        TritonClient.storeLogin(tritonClient, memberId, email, password, false);
    }

    @Override
    public void onLoadError(TritonClient.TritonXmlHandler handler) {
        tritonClient._loading.dismissAllowingStateLoss();
        String detail = handler._isSyncError
                ? handler.getErrorMessage()
                : tritonClient.activity.getString(R.string.triton_invalid_login);

        AlertDialogFragment.newInstance(null, detail, false)
                .show(tritonClient.activity.getSupportFragmentManager(), "alert");
    }
}
