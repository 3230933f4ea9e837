package com.quavaren.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.radio.station.WAVA.FM.R;

public class GigyaClientClosure extends DialogFragment {
    public final GigyaClient gigyaClient;
    public final EditText emailField;

    public GigyaClientClosure(GigyaClient gigyaClient, EditText editText) {
        this.gigyaClient = gigyaClient;
        this.emailField = editText;
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {

        RegistrationClient registrationClient;

        EditText editText = new EditText((registrationClient = this.gigyaClient).activity);

        EditText editText2 = this.emailField;
        if (!TextUtils.isEmpty(editText2.getText())) {
            editText.setText(editText2.getText().toString());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(registrationClient.activity);

        builder.setTitle(R.string.triton_recover_password_title);
        builder.setMessage(R.string.triton_recover_password_message);
        builder.setView(editText);
        builder.setPositiveButton(R.string.triton_send_password_button, new GigyaClientLambda0Closure(this, editText, editText2, 0));
        builder.setNegativeButton(android.R.string.cancel, new GigyaClientLambda1Closure(0));
        return builder.create();
    }
}
