package com.quavaren.registration;

import android.content.DialogInterface;

/**
 * The Cancel button of the recover-password dialogs (type 0: GigyaClientClosure's, 1: TritonClientClosure's):
 * closes the dialog without sending anything.
 */
final class GigyaClientLambda1Closure implements DialogInterface.OnClickListener {
    public final int type;

    GigyaClientLambda1Closure(int type) {
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
