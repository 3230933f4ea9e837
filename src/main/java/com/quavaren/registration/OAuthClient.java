/*
 * Signs users in with an OAuth 2 authorization-code flow in the external browser. startSignIn
 * stores a random state, plus a PKCE verifier when enabled, in preferences. handleIntent checks
 * the redirect against them and exchanges the code at the token endpoint. refresh renews tokens
 * with the refresh token. Both token calls are Retrofit suspend functions called from Java with a
 * TokenCallback continuation, which posts the outcome to the main-thread handler and then to
 * onTokenResponse or onTokenFailure. Those methods persist tokens, update the loyalty fragment and
 * show errors. startSession runs the expiry check once per client, and signOut clears the tokens.
 */
package com.quavaren.registration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sign-in through an OAuth 2 server (the OAuth api's settings): the browser opens the sign-in page (authorization
 * code, with PKCE when asked for), the redirect comes back through handleIntent, and the code is exchanged for tokens
 * at the token endpoint (OAuthService). A sign-in stays valid for valid_days days, after which the refresh token
 * renews it. Signing out forgets the tokens and opens the end-session page when there is one. The tokens are kept in
 * the "OAuthPrefs" preferences.
 */
public class OAuthClient extends RegistrationClient {

    private static final String TAG = "OAuthClient";
    /**
     * One shared SecureRandom creates every state and PKCE verifier.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * When set, startSession asks the provider to show the sign-in screen at launch if no one is
     * signed in.
     */
    public final boolean _showOnLaunch;
    public final String _baseUrl;
    public final String _authEndpoint;
    public final String _tokenEndpoint;
    public final String _endSessionEndpoint;
    public final String _redirectUri;
    public final String _postLogoutUri;
    public final String _scope;
    public final String _clientId;
    public final String _clientSecret;
    public final boolean _isClientAuthUsed;
    public final boolean _isPkceUsed;
    public final String _loggedInMessage;
    /** How long a sign-in lasts before it is renewed, in ms; 0 when it doesn't expire. */
    public final long _validMillis;

    public final OAuthService _service;
    public final SharedPreferences _sharedPreferences;
    /**
     * All token callbacks run here, on the main thread, so the fields below are only touched from
     * that thread. endSession clears its queue.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public final ProgressDialogFragment _loading;

    /**
     * A non-null access token is the whole test for being signed in.
     */
    public String _accessToken;
    public String _refreshToken;
    public String _idToken;
    /** When the tokens were received. */
    public long _tokenTime;
    /**
     * Makes the expiry check in startSession happen only once for this client.
     */
    public boolean _didStartSession;
    /** A code exchange is under way. */
    public boolean _isLoading;
    /**
     * Set by getLoyaltyFragment. setLoading and updateLoyaltyView only use it while it is added
     * and has a view.
     */
    public OAuthLoyaltyFragment _loyaltyFragment;

    public OAuthClient(@NonNull FragmentActivity activity, @NonNull RegistrationFeatureProvider provider,
                       Registration feature, boolean showOnLaunch, String baseUrl, String authEndpoint,
                       String tokenEndpoint, String endSessionEndpoint, String redirectUri, String postLogoutUri,
                       String scope, String clientId, String clientSecret, boolean isClientAuthUsed,
                       boolean isPkceUsed, String loggedInMessage, String validDays) {
        super(activity, provider, feature);
        _showOnLaunch = showOnLaunch;
        // The trailing slash lets Retrofit accept the base URL and makes relative endpoints add to
        // its path. Without it, a base path "/oauth" with the endpoint "token" would resolve to
        // "/token" instead of "/oauth/token".
        _baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        _authEndpoint = authEndpoint;
        _tokenEndpoint = tokenEndpoint;
        _endSessionEndpoint = endSessionEndpoint;
        _redirectUri = redirectUri;
        _postLogoutUri = postLogoutUri;
        _scope = scope;
        _clientId = clientId;
        _clientSecret = clientSecret;
        _isClientAuthUsed = isClientAuthUsed;
        _isPkceUsed = isPkceUsed;
        _loggedInMessage = loggedInMessage;
        // Left at 0, which means sign-ins never expire, when valid_days is empty or not a number.
        // For example, " 30 " is trimmed and gives 2,592,000,000 ms.
        long validMillis = 0;
        if (!TextUtils.isEmpty(validDays)) {
            try {
                validMillis = TimeUnit.DAYS.toMillis(Long.parseLong(validDays.trim()));
            } catch (NumberFormatException e) {
                Log.w(TAG, "valid_days is not a number: " + validDays);
            }
        }
        _validMillis = validMillis;

        // The endpoints are passed as full URLs to each call, made by resolve(), so the base URL
        // here mainly satisfies Retrofit.
        _service = new Retrofit.Builder()
                .baseUrl(_baseUrl)
                .client(new OkHttpClient.Builder().build())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build()
                .create(OAuthService.class);

        _loading = ProgressDialogFragment.newInstance();
        _loading._isIndeterminate = true;

        // Restores the sign-in saved by onTokenResponse. token_time is 0 when nothing was saved.
        _sharedPreferences = activity.getSharedPreferences("OAuthPrefs", Context.MODE_PRIVATE);
        _accessToken = _sharedPreferences.getString("access_token", null);
        _refreshToken = _sharedPreferences.getString("refresh_token", null);
        _idToken = _sharedPreferences.getString("id_token", null);
        _tokenTime = _sharedPreferences.getLong("token_time", 0L);
    }

    @Override
    public void startSession() {
        // A repeated start doesn't check expiry again and never asks for the sign-in screen.
        if (_didStartSession) {
            provider.onSessionStarted(false);
            return;
        }
        _didStartSession = true;
        // With valid_days 30 and tokens 31 days old, this is true. refresh() only starts a call,
        // so the old access token is still in place when the provider is told below. signOut
        // clears the tokens at once, so after it the sign-in screen may be shown.
        if (isLoggedIn() && _validMillis > 0 && System.currentTimeMillis() - _tokenTime > _validMillis) {
            // The sign-in has run out: renew it, or sign out when it can't be
            if (_refreshToken != null) {
                refresh();
            } else {
                signOut(false);
            }
        }
        provider.onSessionStarted(_showOnLaunch && !isLoggedIn());
    }

    @Override
    public void endSession() {
        // Drops token answers still queued on the handler, so none reach a client whose session
        // has ended.
        _handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isLoggedIn() {
        return _accessToken != null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // Each call makes a new fragment and replaces the one the client updates.
        _loyaltyFragment = new OAuthLoyaltyFragment();
        _loyaltyFragment._oauthClient = this;
        return _loyaltyFragment;
    }

    /** The sign-in page, unless already signed in. */
    @Override
    public void showWelcome() {
        if (isLoggedIn()) {
            Log.d(TAG, "showWelcome: already signed in");
            return;
        }
        startSignIn();
    }

    /** Opens the sign-in page; the state (and PKCE verifier) are kept to check the redirect. */
    public final void startSignIn() {
        // 24 random bytes give a 32-character base64url state. 48 bytes give a 64-character
        // verifier, which is within PKCE's 43 to 128 characters.
        String state = randomString(24);
        String codeVerifier = _isPkceUsed ? randomString(48) : null;
        // Kept in preferences, which outlive the process, so they can still be checked when the
        // redirect comes back. With PKCE off, putting null removes any earlier verifier.
        _sharedPreferences.edit().putString("state", state).putString("code_verifier", codeVerifier).apply();

        Uri.Builder builder = Uri.parse(resolve(_authEndpoint)).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", _clientId)
                .appendQueryParameter("redirect_uri", _redirectUri)
                .appendQueryParameter("scope", _scope)
                .appendQueryParameter("state", state);
        if (codeVerifier != null) {
            builder.appendQueryParameter("code_challenge", codeChallenge(codeVerifier))
                    .appendQueryParameter("code_challenge_method", "S256");
        }
        openBrowser(builder.build());
    }

    /** The sign-in page's redirect (code or error), or the end-session page's. */
    @Override
    public void handleIntent(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null) {
            return;
        }
        String link = uri.toString();
        // Checked before the redirect prefix, so a post-logout link that also starts with the
        // redirect URI is not handled as a sign-in.
        if (_postLogoutUri != null && link.startsWith(_postLogoutUri)) {
            Log.d(TAG, "Signed out at the OAuth server");
            return;
        }
        if (!link.startsWith(_redirectUri)) {
            return;
        }
        String expectedState = _sharedPreferences.getString("state", null);
        String codeVerifier = _sharedPreferences.getString("code_verifier", null);
        // Removed before any checks, so each state and verifier is used at most once, and a
        // replayed redirect finds no state and fails.
        _sharedPreferences.edit().remove("state").remove("code_verifier").apply();

        String error = uri.getQueryParameter("error");
        if (error != null) {
            String description = uri.getQueryParameter("error_description");
            Log.w(TAG, "Sign-in refused: " + error + " " + description);
            showError(TextUtils.isEmpty(description) ? error : description);
            return;
        }
        String code = uri.getQueryParameter("code");
        // The state must equal the one saved by startSignIn. A missing saved state, a different
        // one or a missing code all end in the generic error.
        if (expectedState == null || !expectedState.equals(uri.getQueryParameter("state")) || code == null) {
            Log.w(TAG, "Sign-in redirect without a code or with a wrong state: " + uri);
            showError(null);
            return;
        }
        setLoading(true);
        String url = resolve(_tokenEndpoint);
        TokenCallback callback = new TokenCallback(this, false);
        try {
            // From Java, a suspend call gets the continuation as its last argument. It either
            // returns the answer at once or returns COROUTINE_SUSPENDED and later calls
            // resumeWith. onCallReturned handles both cases.
            callback.onCallReturned(_service.getToken(url, clientAuthorization(), _clientId, "authorization_code",
                    _redirectUri, code, codeVerifier, callback));
        } catch (Throwable t) {
            // Exceptions thrown before the call suspends go through the same main-thread path as a
            // network failure.
            callback.deliver(t);
        }
    }

    /** Renews the tokens with the refresh token. */
    public final void refresh() {
        // No progress is shown for a refresh, unlike for the code exchange.
        TokenCallback callback = new TokenCallback(this, true);
        try {
            callback.onCallReturned(_service.refreshToken(resolve(_tokenEndpoint), clientAuthorization(), _clientId,
                    "refresh_token", _refreshToken, callback));
        } catch (Throwable t) {
            callback.deliver(t);
        }
    }

    /** Forgets the tokens; with fromUser, also ends the session at the server when it has an end-session page. */
    public final void signOut(boolean fromUser) {
        // Copied before the fields are cleared, so it can still be sent as id_token_hint below.
        String idToken = _idToken;
        _accessToken = null;
        _refreshToken = null;
        _idToken = null;
        _tokenTime = 0;
        _sharedPreferences.edit().remove("access_token").remove("refresh_token").remove("id_token")
                .remove("token_time").apply();
        updateLoyaltyView();
        onUserLevelChanged();
        // Only a sign-out the user asked for opens the server's end-session page. Expiry and
        // refresh failures just forget the tokens locally.
        if (fromUser && _endSessionEndpoint != null) {
            Uri.Builder builder = Uri.parse(resolve(_endSessionEndpoint)).buildUpon()
                    .appendQueryParameter("client_id", _clientId);
            if (idToken != null) {
                builder.appendQueryParameter("id_token_hint", idToken);
            }
            if (_postLogoutUri != null) {
                builder.appendQueryParameter("post_logout_redirect_uri", _postLogoutUri);
            }
            openBrowser(builder.build());
        }
    }

    /** The token endpoint's answer. */
    public final void onTokenResponse(boolean isRefresh, Response<OAuthService.TokenResponse> response) {
        setLoading(false);
        OAuthService.TokenResponse body = response.isSuccessful() ? response.body() : null;
        if (body == null || body.getAccessToken() == null) {
            // The logged reason falls back in order: error_description, then the error code, then
            // the HTTP status code and message when the body is unusable.
            String reason = body != null ? body.getErrorDescription() != null ? body.getErrorDescription()
                    : body.getError() : response.code() + " " + response.message();
            Log.w(TAG, (isRefresh ? "Refresh" : "Sign-in") + " failed: " + reason);
            if (isRefresh) {
                // A refresh the server refuses ends the sign-in locally. No message is shown and
                // the end-session page isn't opened.
                signOut(false);
            } else {
                showError(body != null ? body.getErrorDescription() : null);
            }
            return;
        }
        Log.d(TAG, (isRefresh ? "Refreshed: " : "Signed in: ") + body);
        _accessToken = body.getAccessToken();
        // A response without a new refresh or ID token keeps the previous one, so a server that
        // doesn't rotate tokens keeps refresh working.
        if (body.getRefreshToken() != null) {
            _refreshToken = body.getRefreshToken();
        }
        if (body.getIdToken() != null) {
            _idToken = body.getIdToken();
        }
        // Restarts the valid_days period checked by startSession.
        _tokenTime = System.currentTimeMillis();
        _sharedPreferences.edit()
                .putString("access_token", _accessToken)
                .putString("refresh_token", _refreshToken)
                .putString("id_token", _idToken)
                .putLong("token_time", _tokenTime)
                .apply();
        updateLoyaltyView();
        // A refresh changes only the tokens, so the user-level callback and the welcome message
        // come only with a new sign-in.
        if (!isRefresh) {
            onUserLevelChanged();
            if (!TextUtils.isEmpty(_loggedInMessage)) {
                AlertDialogFragment.newInstance(null, _loggedInMessage, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            }
        }
    }

    /** A token call that didn't get an answer (network). */
    public final void onTokenFailure(boolean isRefresh, Throwable t) {
        Log.w(TAG, (isRefresh ? "Refresh" : "Sign-in") + " call failed", t);
        setLoading(false);
        if (!isRefresh) {
            // A refresh that can't reach the server keeps the sign-in until it can
            showError(null);
        }
    }

    /** Shows the exchange under way: in the loyalty screen when it is up, else in a progress dialog. */
    private void setLoading(boolean loading) {
        _isLoading = loading;
        // The loyalty screen shows progress itself while it is added. Otherwise the progress
        // dialog is shown, once.
        if (loading && (_loyaltyFragment == null || !_loyaltyFragment.isAdded())) {
            if (!_loading.isAdded()) {
                _loading.show(activity.getSupportFragmentManager(), "oauth loading");
            }
        } else if (!loading && _loading.isAdded()) {
            // Dismissing allowing state loss keeps this from throwing when the answer arrives
            // after the activity has saved its state.
            _loading.dismissAllowingStateLoss();
        }
        updateLoyaltyView();
    }

    public final void updateLoyaltyView() {
        if (_loyaltyFragment != null && _loyaltyFragment.getView() != null) {
            _loyaltyFragment.showLoggedIn(isLoggedIn(), _isLoading);
        }
    }

    private void showError(String message) {
        // Without a message, the dialog has only the sign-in-failed string. With one, that string
        // becomes the title and the message is the text.
        AlertDialogFragment dialog = TextUtils.isEmpty(message)
                ? AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false)
                : AlertDialogFragment.newInstance(activity.getString(R.string.aptivada_login_failed), message, false);
        dialog.show(activity.getSupportFragmentManager(), "alert");
    }

    private void openBrowser(Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No browser for " + uri);
            showError(null);
        }
    }

    /** An endpoint setting: a full URL, or a path on the base URL. */
    private String resolve(String endpoint) {
        HttpUrl url = HttpUrl.get(_baseUrl).resolve(endpoint);
        // An absolute endpoint replaces the base URL and a relative one resolves against it. If
        // neither gives a URL, the setting is used as it stands.
        return url != null ? url.toString() : endpoint;
    }

    private String clientAuthorization() {
        // Null when client authentication is off, so the call goes without it and the client id
        // travels only as a form field.
        return _isClientAuthUsed ? OAuthService.Companion.buildClientAuth(_clientId, _clientSecret) : null;
    }

    private static String randomString(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** PKCE S256: Base64url(SHA-256(verifier)) without padding. */
    public static String codeChallenge(String codeVerifier) {
        try {
            // US-ASCII is enough because the verifier is base64url text. The 32-byte digest
            // encodes to 43 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /** The continuation of OAuthService's suspending calls: hands their outcome to the client on the main thread. */
    static final class TokenCallback implements Continuation<Response<OAuthService.TokenResponse>> {
        private final OAuthClient client;
        private final boolean isRefresh;

        TokenCallback(OAuthClient client, boolean isRefresh) {
            this.client = client;
            this.isRefresh = isRefresh;
        }

        @NonNull
        @Override
        public CoroutineContext getContext() {
            // The calls need no dispatcher or job of their own; results are moved to the main
            // thread through the handler instead.
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(@NonNull Object result) {
            deliver(result);
        }

        /** A call that answered without suspending has its answer at once. */
        void onCallReturned(Object returned) {
            // COROUTINE_SUSPENDED means resumeWith will deliver the answer later. Anything else is
            // the answer itself.
            if (returned != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                deliver(returned);
            }
        }

        @SuppressWarnings("unchecked")
        void deliver(final Object result) {
            client._handler.post(new Runnable() {
                @Override
                public void run() {
                    // Kotlin hands a failed suspend call to resumeWith as Result.Failure. A bare
                    // Throwable comes from the catch blocks around the call, and anything else is
                    // the Retrofit Response.
                    if (result instanceof Result.Failure) {
                        client.onTokenFailure(isRefresh, ((Result.Failure) result).exception);
                    } else if (result instanceof Throwable) {
                        client.onTokenFailure(isRefresh, (Throwable) result);
                    } else {
                        client.onTokenResponse(isRefresh, (Response<OAuthService.TokenResponse>) result);
                    }
                }
            });
        }
    }
}
