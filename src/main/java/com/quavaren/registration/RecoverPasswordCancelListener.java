package com.quavaren.registration;

import android.content.DialogInterface;

/**
 * The Cancel button of the recover-password dialogs (type 0: GigyaClient.RecoverPasswordDialog's, 1: TritonClient.RecoverPasswordDialog's):
 * closes the dialog without sending anything.
 */
final class RecoverPasswordCancelListener implements DialogInterface.OnClickListener {
    public final int type;

    RecoverPasswordCancelListener(int type) {
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both dialog types close the same way; cancel() dismisses the dialog and fires its cancel
        // listener, and nothing is sent.
        dialog.cancel();
    }
}
