/*
 * Reports the result of a password reset request started by ResetPasswordListener. Each outcome
 * clears the client's resetPasswordCall and posts a ShowDialogFragmentRunnable, which hides the
 * spinner and shows one alert. The alert says the reset was sent when a 2xx body reports success,
 * shows the server's own message when one is given, and shows a generic not-sent message
 * otherwise.
 */
package com.quavaren.registration;

import android.util.Log;

import androidx.annotation.NonNull;

import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ResetPasswordCallback implements Callback<AptivadaService.ResetPasswordResponse> {
	private final AptivadaClient.ResetPasswordListener outer;

	public ResetPasswordCallback(AptivadaClient.ResetPasswordListener outer) {
		this.outer = outer;
	}

	@Override
	public void onResponse(@NonNull Call<AptivadaService.ResetPasswordResponse> call, @NonNull Response<AptivadaService.ResetPasswordResponse> response) {
		final AptivadaClient client = outer.client;
		client.resetPasswordCall = null;
		// isSuccessful is true for any 2xx status, and the body is read only in that case.
		final boolean isSuccessful = response.raw().isSuccessful();
		if (isSuccessful) {
			final AptivadaService.ResetPasswordResponse body = response.body();
			if (body != null && body.isSuccess()) {
				client.handler.post(client.new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
						R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false)));
			} else if (body != null && body.getMessage() != null) {
				client.handler.post(client.new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
						client.activity.getString(R.string.triton_recover_not_sent), body.getMessage(), false)));
			} else {
				client.handler.post(client.new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
						R.string.triton_recover_not_sent, R.string.triton_recover_failed, false)));
			}
		} else {
			final okhttp3.Response raw = response.raw();
			Log.w("AptivadaClient", "Reset Password Failed: " + raw.code() + " " + raw.message());
			client.handler.post(client.new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
					R.string.triton_recover_not_sent, R.string.triton_recover_failed, false)));
		}
	}

	@Override
	public void onFailure(@NonNull Call<AptivadaService.ResetPasswordResponse> call, @NonNull Throwable t) {
		// A call is cancelled when a newer request replaces it or the session ends. In that case
		// resetPasswordCall is left alone, because it may already hold the newer call.
		if (!call.isCanceled()) {
			final AptivadaClient client = outer.client;
			client.resetPasswordCall = null;
			Log.w("AptivadaClient", "Reset Password Failed", t);
			client.handler.post(client.new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
					R.string.triton_recover_not_sent, R.string.triton_recover_failed, false)));
		}
	}
}
