package com.quavaren.registration;

import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.talvetix.view.TextDialogFragment;

/** Sets up the reset-password dialog's field for an email address, filled with the one on the login screen. */
final class EmailFieldConfigurator implements TextDialogFragment.TextDialogFragmentConfigurator {
    /**
     * The login screen's email field; the dialog field copies its text each time it is configured.
     */
    public final EditText loginEmail;

    EmailFieldConfigurator(EditText loginEmail) {
        this.loginEmail = loginEmail;
    }

    @Override
    public void configureEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (!TextUtils.isEmpty(loginEmail.getText())) {
            editText.setText(loginEmail.getText().toString());
            // Puts the cursor after the copied address, so typing continues at its end.
            editText.setSelection(editText.length());
        }
    }
}
