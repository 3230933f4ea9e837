package com.quavaren.registration;

import android.util.Log;

import androidx.annotation.NonNull;

import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AptivadaClientClosure2 implements Callback<AptivadaService.UserResponse> {
	private final AptivadaClient client;

	public AptivadaClientClosure2(AptivadaClient client) {
		this.client = client;
	}

	@Override
	public void onResponse(@NonNull Call<AptivadaService.UserResponse> call, @NonNull Response<AptivadaService.UserResponse> response) {
		client.userCall = null;
		if (response.raw().isSuccessful()) {
			final AptivadaService.UserResponse body = response.body();
			if (body != null && body.isSuccess() && body.getUser() != null) {
				AptivadaClient.storeLogin(client, body.getUser().getId(), body.getUser().getEmail(),
						body.getAccessToken());

				if (client.accessToken != null
						&& client.regAttributeKey != null && !client.regAttributeKey.isEmpty()
						&& client.regAttributeValue != null && !client.regAttributeValue.isEmpty()) {
					final String token = AptivadaService.UpdateUserRequest.authorizationHeader(client.accessToken);
					final AptivadaService.UpdateUserRequest regRequest = new AptivadaService.UpdateUserRequest(client.accountId,
							Collections.singletonMap(client.regAttributeKey, client.regAttributeValue));
					client.service.updateUser(client.apiKey, token, regRequest).enqueue(new UpdateUserAttributesCallback());
				}

				if (client.loading.isAdded()) {
					client.loading.dismissAllowingStateLoss();
				}
				client.updateCurrentUserView();
				client.onUserLevelChanged();
				client.closeLogin();
			} else if (body != null && body.getMessage() != null) {
				if (client.loading.isAdded()) {
					client.loading.dismissAllowingStateLoss();
				}
				AlertDialogFragment.newInstance(null, body.getMessage(), false).show(client.activity.getSupportFragmentManager(), "alert");
			} else {
				if (client.loading.isAdded()) {
					client.loading.dismissAllowingStateLoss();
				}
				AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false).show(client.activity.getSupportFragmentManager(), "alert");
			}
		} else {
			final okhttp3.Response raw = response.raw();
			Log.w("AptivadaClient", "Verify Credentials Failed: " + raw.code() + " " + raw.message());
			if (client.loading.isAdded()) {
				client.loading.dismissAllowingStateLoss();
			}
			AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false).show(client.activity.getSupportFragmentManager(), "alert");
		}
	}

	@Override
	public void onFailure(@NonNull Call<AptivadaService.UserResponse> call, @NonNull Throwable t) {
		if (!call.isCanceled()) {
			// Network error
			client.userCall = null;

			Log.w("AptivadaClient", "Verify Credentials Failed", t);

			if (client.loading.isAdded()) {
				client.loading.dismissAllowingStateLoss();
			}
			AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false).show(client.activity.getSupportFragmentManager(), "alert");
		}
	}
}
