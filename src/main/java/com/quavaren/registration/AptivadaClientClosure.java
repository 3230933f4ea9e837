package com.quavaren.registration;

import android.util.Patterns;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.TextDialogFragment;
import com.radio.station.WAVA.FM.R;

class AptivadaClientClosure implements TextDialogFragment.TextDialogFragmentListener {
	public final AptivadaClient client;
	public final EditText emailField;

	public AptivadaClientClosure(AptivadaClient client, EditText emailField) {
		this.client = client;
		this.emailField = emailField;
	}

	@Override
	public void onTextDialogComplete(String emailStr) {
		if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
			AlertDialogFragment.newInstance(0, R.string.triton_login_invalid_email, false).show(client.activity.getSupportFragmentManager(), "alert");
		} else {
			emailField.setText(emailStr);
			if (!client.loading.isAdded()) {
				FragmentManager fm = client.activity.getSupportFragmentManager();
				client.loading.show(fm, "aptivada loading");
			}

			if (client.resetPasswordCall != null) {
				client.resetPasswordCall.cancel();
			}

			final AptivadaService.ResetPasswordRequest request = new AptivadaService.ResetPasswordRequest(emailStr, client.accountId);
			client.resetPasswordCall = client.service.resetPassword(client.apiKey, request);
			client.resetPasswordCall.enqueue(new ResetPasswordCallback(this));
		}
	}
}
