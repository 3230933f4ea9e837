/*
 * Logs the outcome of the registration attribute update that is sent after login. It changes no
 * state and shows nothing to the user, so a failure leaves the login itself in place.
 */
package com.quavaren.registration;

import android.util.Log;

import androidx.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UpdateUserAttributesCallback implements Callback<AptivadaService.UpdateUserResponse> {
	@Override
	public void onResponse(@NonNull Call<AptivadaService.UpdateUserResponse> call, @NonNull Response<AptivadaService.UpdateUserResponse> response) {
		if (response.raw().isSuccessful()) {
			final AptivadaService.UpdateUserResponse body = response.body();
			if (body != null) {
				// A 2xx reply can still report success as false; in that case the server's message
				// is logged.
				Log.d("AptivadaClient", "setUserAttributes: " + (body.isSuccess() ? "success" : "failed - " + body.getMessage()));
			} else {
				Log.d("AptivadaClient", "setUserAttributes: null response");
			}
		} else {
			final okhttp3.Response raw = response.raw();
			Log.d("AptivadaClient", "setUserAttributes: failed - " + raw.code() + " " + raw.message());
		}
	}

	@Override
	public void onFailure(@NonNull Call<AptivadaService.UpdateUserResponse> call, @NonNull Throwable t) {
		if (!call.isCanceled()) {
			Log.d("AptivadaClient", "setUserAttributes: failed", t);
		}
	}
}
