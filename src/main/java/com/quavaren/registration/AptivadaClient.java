/*
 * Connects the app's registration feature to a remote user account service. It builds a Retrofit
 * service whose callbacks run on the main thread, restores a saved access token, id and email from
 * private preferences, and drives a full-screen login fragment and a loyalty fragment. Login and
 * sign-up responses arrive in LoginCallback or SignUpCallback, which save the user through
 * storeLogin, refresh the loyalty view, notify the provider and close the login screen. A password
 * reset goes from ResetPasswordListener to ResetPasswordCallback. Pending calls are held in
 * userCall and resetPasswordCall so endSession can cancel them, and startSession does its real
 * work only on its first call.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quavaren.wallaby.WallabyCommonApplication;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.view.TextDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AptivadaClient extends RegistrationClient {
    public final String apiKey;
    public final String accountId;
    public final String regAttributeKey;
    public final String regAttributeValue;
    public final List<String> domains;
    public final boolean shouldShowOnLaunch;
    /**
     * Built in the constructor. Each response callback is posted to handler, so the callbacks
     * below work with views and fragments on the main thread.
     */
    public final AptivadaService service;
    /**
     * One spinner dialog is shared by login, sign-up and reset. Most callers check isAdded before
     * showing or dismissing it, so show is not called on a dialog that is already added.
     */
    public final ProgressDialogFragment loading;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SharedPreferences sharedPreferences;

    /**
     * A non-null token is the only test used by isLoggedIn. It is restored from the "at"
     * preference and replaced by storeLogin.
     */
    public String accessToken;
    public String id;
    public String email;

    /**
     * These are held so that endSession, or a new reset request, can cancel a request still in
     * flight. They are set back to null when a response arrives.
     */
    public Call<AptivadaService.UserResponse> userCall;
    public Call<AptivadaService.ResetPasswordResponse> resetPasswordCall;

    /**
     * Set by the first startSession, so later calls skip the launch checks.
     */
    public boolean didStartSession;
    public AptivadaLoginFragment loginFragment;
    public AptivadaLoyaltyFragment loyaltyFragment;
    /**
     * Set to the full-screen container id by startSession.
     */
    @IdRes
    public int loginFragmentContainerId;

    public AptivadaClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature,
                          String apiKey, String accountId, String regAttributeKey, String regAttributeValue,
                          ArrayList<String> domains, boolean shouldShowOnLaunch) {
        super(activity, provider, feature);
        Log.d("AptivadaClient", "accountId = " + accountId);
        this.apiKey = apiKey;
        this.accountId = accountId;
        this.regAttributeKey = regAttributeKey;
        this.regAttributeValue = regAttributeValue;
        this.domains = domains;
        this.shouldShowOnLaunch = shouldShowOnLaunch;

        final OkHttpClient client;
        // Reuses the application's shared OkHttpClient when the app provides one; otherwise a
        // default client is built.
        if (activity.getApplication() instanceof WallabyCommonApplication) {
            client = ((WallabyCommonApplication) activity.getApplication()).getOkHttpClient();
        } else {
            client = new OkHttpClient.Builder()
                    .build();
        }

        // callbackExecutor(handler::post) makes Retrofit deliver every onResponse and onFailure on
        // the main looper. The base URL comes from a string resource.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(activity.getString(R.string.aptivada_base_url))
                .client(client)
                .callbackExecutor(handler::post)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        service = retrofit.create(AptivadaService.class);

        loading = ProgressDialogFragment.newInstance();
        loading._isIndeterminate = true;
        // The progress bar may not exist until the dialog's view is created. So the flag above is
        // set as well, and the bar itself is only touched when it is present.
        final ProgressBar bar = loading._progressBar;
        if (bar != null) {
            bar.setIndeterminate(true);
        }
        loading.setCancelable();

        sharedPreferences = activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE);
        // Preference keys: "at" holds the token, "id" the user id and "em" the email. Without a
        // token, id and email stay null, so processWebLink treats the user as anonymous.
        accessToken = sharedPreferences.getString("at", null);
        if (accessToken != null) {
            id = sharedPreferences.getString("id", null);
            email = sharedPreferences.getString("em", "");

            // Pull the id from the access token if it is missing from prefs
            if (id == null || id.isEmpty()) {
                id = idFromAccessToken(accessToken);
                Log.d("AptivadaClient", "id was missing but extracted from access token as " + id);
                // Only a non-empty extracted id is written back, so a token without a readable id
                // is tried again on the next launch.
                if (id != null && !id.isEmpty()) {
                    sharedPreferences.edit().putString("id", id).apply();
                }
            }
        }
    }

    // Stores the signed-in user, falling back to the id inside the access token
    public static void storeLogin(AptivadaClient client, String id, String email, String accessToken) {
        client.id = id == null || id.isEmpty() ? idFromAccessToken(accessToken) : id;
        client.email = email;
        client.accessToken = accessToken;
        // The fields are set before this, so isLoggedIn and processWebLink see the new user at
        // once. apply updates the in-memory preferences immediately and writes them to disk in the
        // background.
        client.sharedPreferences.edit()
                .putString("id", client.id)
                .putString("em", email)
                .putString("at", accessToken)
                .apply();
    }

    public static String idFromAccessToken(@NonNull String accessToken) {
        // Treats the token as a JWT of the form header.payload.signature. The payload segment is
        // URL-safe Base64 JSON, and its user object carries the id. A token with no dot, a payload
        // that is not valid JSON, or a payload with no user gives null.
        final String[] parts = accessToken.split("\\.");
        if (parts.length > 1) {
            byte[] decoded = Base64.decode(parts[1], Base64.URL_SAFE);
            String json = new String(decoded, StandardCharsets.UTF_8);

            try {
                AptivadaService.JwtPayload payload = new Gson().fromJson(json, AptivadaService.JwtPayload.class);
                if (payload != null && payload.getUser() != null) {
                    return payload.getUser().getId();
                }
            } catch (JsonSyntaxException ignored) {}
        }
        return null;
    }

    @Override
    public void endSession() {
        // Cancelling makes each callback's onFailure see isCanceled and do nothing, so no alert
        // appears after the session ends. The fields are cleared here because those callbacks skip
        // that step for cancelled calls.
        if (userCall != null) {
            userCall.cancel();
            userCall = null;
        }
        if (resetPasswordCall != null) {
            resetPasswordCall.cancel();
            resetPasswordCall = null;
        }
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // Creates a new fragment on each call. The field keeps only the latest one, which is the
        // one updateCurrentUserView fills in.
        loyaltyFragment = new AptivadaLoyaltyFragment();
        loyaltyFragment.aptivadaClient = this;
        return loyaltyFragment;
    }

    @Override
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    @Override
    public boolean onBackPressed() {
        // Handles back across the pages of the login view. From page 2, back goes to page 1. From
        // page 1 it goes to page 0, unless the login opened on page 1 (initialFlip 1). Otherwise,
        // a login that opened on page 0 returns false so the activity handles back, and any other
        // start closes the login. Example: on page 1 with initialFlip 1, back closes the login and
        // returns true.
        if (loginFragment != null) {
            final int displayedChild = loginFragment.view.getDisplayedChild();
            if (displayedChild == 1) {
                if (loginFragment.initialFlip != 1) {
                    loginFragment.view.setDisplayedChild(0);
                    return true;
                }
            } else if (displayedChild == 2) {
                loginFragment.view.setDisplayedChild(1);
                return true;
            }
            if (loginFragment.initialFlip == 0) {
                return false;
            }
            closeLogin();
            return true;
        }
        return false;
    }

    @Override
    public String processWebLink(String url) {
        // A link whose host contains any configured domain gets one tag: the user id when it is
        // known, otherwise a letter for the remaining free plays. Matching is a substring test on
        // the lower-cased host. When domains is null or the URL has no host, the url is returned
        // unchanged.
        if (domains != null) {
            final Uri uri = Uri.parse(url);
            final String host = uri.getHost();
            if (host != null) {
                final String hostLower = host.toLowerCase(Locale.US);
                boolean haveMatch = false;
                for (String domain : domains) {
                    if (hostLower.contains(domain)) {
                        haveMatch = true;
                        break;
                    }
                }

                if (haveMatch) {
                    if (id != null) {
                        // If we have an id, append that as the preferred param
                        url = uri.buildUpon()
                                .appendQueryParameter("aptivada_user_id", id)
                                .build().toString();
                    } else {
                        // No id
                        int limit = -1;
                        // The letter is sent only for a signed-out user under a stream limit. The
                        // play count comes from the base class's preferences, not from this
                        // client's. Example: maxCount 5 with 2 stored plays gives limit 3, and 'a'
                        // + 3 gives 'd'. More plays than the maximum give a negative limit, and a
                        // signed-in user without an id keeps -1, so in both cases no parameter is
                        // added.
                        if (!isLoggedIn() && feature.streamLimited) {
                            final int count = super.sharedPreferences.getInt("stream_plays", 0);
                            limit = feature.streamLimitSettings.maxCount - count;
                        }
                        if (limit >= 0) {
                            final int i = limit + ('a'); // 0 maps to 'a', 1 to 'b', and so on
                            final String s = String.valueOf((char) i);
                            url = uri.buildUpon()
                                    .appendQueryParameter("app_user_type", s)
                                    .build().toString();
                        }
                    }
                }
            }
        }
        return url;
    }

    @Override
    public void showWelcome() {
        // Opens the login fragment on page 0 (START_WITH) in the full-screen container.
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        // provider.loginStarted pairs with the loginFinished call in closeLogin.
        loginFragment = new AptivadaLoginFragment();
        final Bundle args = new Bundle(1);
        args.putInt("com.quavaren.registration.START_WITH", 0);
        loginFragment.setArguments(args);
        loginFragment.aptivadaClient = this;
        final FragmentManager fm = activity.getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.mainFullscreenContent, loginFragment);
        transaction.commitAllowingStateLoss();
        provider.loginStarted();
    }

    @Override
    public void startSession() {
        Log.d("AptivadaClient", "startSession " + (didStartSession ? "already started" : "first time"));
        loginFragmentContainerId = R.id.mainFullscreenContent;
        // Only the first call decides anything. With a saved token, the loyalty view is filled and
        // the main screen is not forced. Without a token, the main screen is requested when
        // shouldShowOnLaunch is set and the "re" time (default 0, the epoch) is before noon today.
        // Example: "re" at 09:00 today gives true, and at 13:00 today gives false.
        if (!didStartSession) {
            didStartSession = true;
            if (accessToken != null) {
                updateCurrentUserView();
                provider.onSessionStarted(false);
            } else {
                final Calendar lastReset = Calendar.getInstance();
                lastReset.setTimeInMillis(sharedPreferences.getLong("re", 0L));
                boolean showMainScreen = false;
                if (shouldShowOnLaunch) {
                    final Calendar noon = Calendar.getInstance();
                    noon.set(Calendar.HOUR_OF_DAY, 12);
                    noon.set(Calendar.MINUTE, 0);
                    noon.set(Calendar.SECOND, 0);
                    noon.set(Calendar.MILLISECOND, 0);
                    showMainScreen = lastReset.before(noon);
                }
                provider.onSessionStarted(showMainScreen);
            }
        } else {
            provider.onSessionStarted(false);
        }
    }

    public void updateCurrentUserView() {
        // Does nothing until the loyalty fragment exists and its email view has been created. The
        // callbacks run it after storeLogin, so it shows the new email.
        if (loyaltyFragment != null) {
            final String s = email;
            if (loyaltyFragment.email != null) {
                loyaltyFragment.email.setText(s);
                loyaltyFragment.showLoggedIn(true);
            }
        }
    }

    public void closeLogin() {
        Log.d("AptivadaClient", "closeLogin " + (loginFragment != null ? "had login fragment" : ""));
        // provider.loginFinished runs even when there is no login fragment, so the provider is
        // always told the flow has ended.
        if (loginFragment != null) {
            final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(loginFragment);
            transaction.commitAllowingStateLoss();
            loginFragment = null;
        }

        provider.loginFinished();
    }

    /**
     * ResetPasswordCallback posts this to handler. run hides the spinner before it shows the
     * alert.
     */
    public class ShowDialogFragmentRunnable implements Runnable {
        public final DialogFragment dialogFragment;

        public ShowDialogFragmentRunnable(AlertDialogFragment dialogFragment) {
            this.dialogFragment = dialogFragment;
        }

        @Override
        public final void run() {
            loading.dismissAllowingStateLoss();
            FragmentManager fm = activity.getSupportFragmentManager();
            dialogFragment.show(fm, "alert");
        }
    }

    /**
     * Receives the address typed into the reset dialog. An invalid address shows an alert and
     * sends nothing. A valid one is copied into the login email field, the spinner is shown, and a
     * reset request is sent.
     */
    static class ResetPasswordListener implements TextDialogFragment.TextDialogFragmentListener {
    	public final AptivadaClient client;
    	public final EditText emailField;

    	public ResetPasswordListener(AptivadaClient client, EditText emailField) {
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

    			// A reset that is still pending is cancelled first. Its callback ignores the
    			// cancellation, so only the newest request reports back.
    			if (client.resetPasswordCall != null) {
    				client.resetPasswordCall.cancel();
    			}

    			final AptivadaService.ResetPasswordRequest request = new AptivadaService.ResetPasswordRequest(emailStr, client.accountId);
    			client.resetPasswordCall = client.service.resetPassword(client.apiKey, request);
    			client.resetPasswordCall.enqueue(new ResetPasswordCallback(this));
    		}
    	}
    }

    /**
     * Handles a login response. Only an HTTP 2xx whose body reports success with a user counts as
     * signed in. If the body carries a message, it is shown as it is; anything else shows the
     * generic failure string. Every onResponse path clears userCall and dismisses the spinner.
     */
    static class LoginCallback implements Callback<AptivadaService.UserResponse> {
    	private final AptivadaClient client;

    	public LoginCallback(AptivadaClient client) {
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

    				// When a registration attribute key and value are both configured, they are
    				// sent to the account using the new token. This request is not stored or
    				// awaited, and its outcome is only logged.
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
    				// These run after storeLogin, so the view and the user level read the new id
    				// and email. closeLogin comes last and ends the login flow.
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
    		// A call cancelled by endSession is ignored entirely. Other failures, such as network
    		// or response conversion errors, get the generic alert.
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

    /**
     * Produces the same outcomes as LoginCallback for a sign-up response, except that no
     * registration attribute update is sent after success.
     */
    static class SignUpCallback implements Callback<AptivadaService.UserResponse> {
    	private final AptivadaClient client;

    	public SignUpCallback(AptivadaClient client) {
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
    		// Calls cancelled by endSession show nothing.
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
}
