package com.quavaren.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.radio.station.WAVA.FM.R;

public class TritonClientClosure extends DialogFragment {
    final TritonClient tritonClient;
    private final EditText emailField;

    TritonClientClosure(TritonClient tritonClient, EditText emailField) {
        super();
        this.tritonClient = tritonClient;
        this.emailField = emailField;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(tritonClient.activity);
        if (!TextUtils.isEmpty(emailField.getText())) {
            editText.setText(emailField.getText().toString());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(tritonClient.activity);
        builder.setTitle(R.string.triton_recover_password_title);
        builder.setMessage(R.string.triton_recover_password_message);
        builder.setView(editText);
        builder.setPositiveButton(R.string.triton_send_password_button,
                new GigyaClientLambda0Closure(this, editText, emailField, 1));
        builder.setNegativeButton(android.R.string.cancel, new GigyaClientLambda1Closure(1));
        return builder.create();
    }
}
