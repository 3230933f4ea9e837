/*
 * Handles the Send tap of a recover-password dialog. It reads and trims the typed address and
 * takes the registration client held by the dialog fragment. An invalid address only raises an
 * alert. A valid one is copied into the login screen's email field, the client's progress dialog
 * is shown, and the reset call starts, with its reply going to the listener passed with that call.
 */
package com.quavaren.registration;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Patterns;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.radio.station.WAVA.FM.R;

/**
 * The Send button of the recover-password dialogs: type 0 is GigyaClient.RecoverPasswordDialog's (accounts.resetPassword),
 * type 1 TritonClient.RecoverPasswordDialog's (Triton's SendPassword). The address typed is checked, copied back to the login
 * screen's email field and sent.
 */
final class RecoverPasswordSendListener implements DialogInterface.OnClickListener {
    public final DialogFragment dialogFragment;
    public final EditText editText;
    public final EditText emailField;
    /**
     * Chooses both the cast in onClick and the call that is made. 0 must come with a
     * GigyaClient.RecoverPasswordDialog and 1 with a TritonClient one, or the cast fails with
     * ClassCastException before the address is even checked.
     */
    public final int type;

    RecoverPasswordSendListener(DialogFragment dialogFragment, EditText editText, EditText emailField, int type) {
        this.dialogFragment = dialogFragment;
        this.editText = editText;
        this.emailField = emailField;
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String email = editText.getText().toString().trim();
        RegistrationClient client = type == 0
                ? ((GigyaClient.RecoverPasswordDialog) dialogFragment).gigyaClient
                : ((TritonClient.RecoverPasswordDialog) dialogFragment).tritonClient;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertDialogFragment.newInstance(0, R.string.triton_login_invalid_email, false)
                    .show(client.activity.getSupportFragmentManager(), "alert");
            return;
        }
        emailField.setText(email);
        switch (type) {
            case 0: {
                GigyaClient gigyaClient = (GigyaClient) client;
                showLoading(gigyaClient._loading, gigyaClient, "gigya loading");
                gigyaClient.call(gigyaClient.createBuilder("accounts.resetPassword")
                        .appendQueryParameter("loginID", email).build(), new GigyaClient.ResetPasswordListener(gigyaClient));
                break;
            }
            case 1: {
                TritonClient tritonClient = (TritonClient) client;
                showLoading(tritonClient._loading, tritonClient, "triton loading");
                String url = "SendPassword/?email=" + Uri.encode(email) + "&siteID=" + tritonClient._siteId
                        + "&partnerName=" + Uri.encode(tritonClient._partnerName)
                        + "&token=" + TritonClient.getToken(tritonClient._secret, email + tritonClient._siteId);
                // The same handler instance goes to the request and to SendPasswordHandler, which
                // reads its gathered tags and error flag.
                TritonClient.TritonXmlHandler handler = new TritonClient.TritonXmlHandler(TritonClient.SEND_PASSWORD_TAGS);
                tritonClient.call(url, handler, new TritonClient.SendPasswordHandler(tritonClient, handler));
                break;
            }
            default:
                throw new IllegalStateException("Unknown recover-password dialog " + type);
        }
    }

    /**
     * Shows the shared progress fragment only when it is not already added, because the fragment
     * manager rejects adding one instance twice.
     */
    private static void showLoading(ProgressDialogFragment loading, RegistrationClient client, String tag) {
        if (!loading.isAdded()) {
            loading.show(client.activity.getSupportFragmentManager(), tag);
        }
    }
}
