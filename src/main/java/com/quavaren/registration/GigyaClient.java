/*
 * Signs users in and registers them against Gigya's REST API, keeping the signed-in UID, display
 * name and login type in shared preferences so a later launch starts logged in. Every request is
 * built with createBuilder and sent by call, which moves the query into a signed POST body on the
 * provider's Volley queue, tagged with the client so endSession can cancel it. Each answer goes to
 * a GigyaResponseListener subclass, whose dispatch splits it into onLoadComplete or onLoadError; a
 * finished flow dismisses the shared _loading dialog and then calls storeLogin or shows an alert.
 * A registration geocodes the zip first, then chains initRegistration and register for email, or
 * setAccountInfo and finalizeRegistration for a social account. Social logins open socialize.login
 * and come back through onSocialLoginResult or handleIntent into onSocialLoginRedirect.
 */
package com.quavaren.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.radio.station.WAVA.FM.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;

/**
 * Sign-in and loyalty through Gigya's REST API (accounts.login, accounts.initRegistration, accounts.register,
 * accounts.setAccountInfo, accounts.finalizeRegistration, accounts.getAccountInfo, accounts.resetPassword) on the
 * base URL of the registration settings. Every call is a POST signed as Gigya asks: timestamp, nonce and
 * sig = Base64(HMAC-SHA1(Base64-decoded secret, "POST&url&params")). Social logins go through Gigya's
 * socialize.login page, which redirects to the redirect URI with the signed UID, or with errorCode 206001 and a
 * regToken when the account still needs its registration. The UID, name and login type are kept in "GigyaPrefs".
 */
public class GigyaClient extends RegistrationClient {

    private static final String TAG = "GigyaClient";

    /** The provider names of the social login types (1: Facebook, 2: Twitter, 3: Google; 0: email). */
    public static final String[] SOCIAL_PROVIDER_VALUES = {"site", "facebook", "twitter", "google"};

    /**
     * One generator, shared by every call, supplies the random half of each request's nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Always ends with "/", so a method name can be appended directly: a base of ".../gigya"
     * becomes ".../gigya/", and createBuilder("accounts.login") gives ".../gigya/accounts.login".
     */
    public final String _baseUrl;
    public final String _apiKey;
    /**
     * Still Base64 text; getSignature and getUidSignature decode it on each use.
     */
    public final String _secret;
    /**
     * Null when no user key was configured, and then call sends no userKey parameter.
     */
    public final String _userKey;
    public final String _redirectUri;
    public final String _geocodeUrl;
    /**
     * Read only by startSession, and only when no UID is stored.
     */
    public final boolean _shouldShowOnLaunch;
    public final SharedPreferences _sharedPreferences;
    /**
     * A single indeterminate progress dialog shared by every flow; show is guarded by isAdded, and
     * each listener dismisses it when its step ends.
     */
    public final ProgressDialogFragment _loading;

    /**
     * Null means logged out (isLoggedIn tests exactly this); it is set from the preferences in the
     * constructor or by storeLogin.
     */
    public String _uid;
    /**
     * The email for an email login, or "firstName lastName" for a social one, as the listeners
     * pass it to storeLogin.
     */
    public String _displayEmail;
    /**
     * Index into SOCIAL_PROVIDER_VALUES; 0 is an email account.
     */
    public int _socialType;
    /**
     * Non-null while the login fragment is added; showWelcome checks it so the fragment is never
     * added twice, and closeLogin clears it.
     */
    public GigyaLoginFragment _loginFragment;
    public GigyaLoyaltyFragment _loyaltyFragment;
    /**
     * Refreshed by startSession, showWelcome and getLoyaltyFragment; 0 when the activity has no
     * full-screen container, which stops showWelcome.
     */
    @IdRes
    public int _loginFragmentContainerId;

    /**
     * @param baseUrl     where the methods are, e.g. https://accounts.us1.gigya.com/
     * @param secret      the Base64 secret the calls are signed with (the partner's, or the user key's)
     * @param userKey     the user key the secret belongs to, or null for the partner secret
     * @param redirectUri where the social login page sends its result back to the app
     * @param geocodeUrl  the geocoding service (Google's JSON form) that finds the city, state and country of a zip
     */
    public GigyaClient(@NonNull FragmentActivity activity, @NonNull RegistrationFeatureProvider provider,
                       @NonNull Registration feature, String baseUrl, String apiKey, String secret, String userKey,
                       String redirectUri, String geocodeUrl, boolean shouldShowOnLaunch) {
        super(activity, provider, feature);
        _baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        _apiKey = apiKey;
        _secret = secret;
        // Both null and "" become null, so call only has to check for null.
        _userKey = TextUtils.isEmpty(userKey) ? null : userKey;
        _redirectUri = redirectUri;
        _geocodeUrl = geocodeUrl;
        _shouldShowOnLaunch = shouldShowOnLaunch;

        // Created once here and reused for every request, instead of a new dialog per call.
        _loading = ProgressDialogFragment.newInstance();
        _loading._isIndeterminate = true;

        // Restores a login: without a non-empty "UID" the fields stay unset and the client starts
        // logged out, and the email and login type are only read when a UID exists.
        _sharedPreferences = activity.getSharedPreferences("GigyaPrefs", Context.MODE_PRIVATE);
        String uid = _sharedPreferences.getString("UID", "");
        if (!TextUtils.isEmpty(uid)) {
            _uid = uid;
            _displayEmail = _sharedPreferences.getString("Email", "");
            _socialType = _sharedPreferences.getInt("Login Type", 0);
        }
    }

    /** Stores the signed-in account, shows it on the loyalty screen and closes the login screens. */
    public static void storeLogin(GigyaClient client, String uid, String displayName, String password,
                                  int socialType) {
        // The password is only needed for the call that signed in; it is not kept
        client._uid = uid;
        // The fields are set before the UI calls below because updateCurrentUserView reads
        // _displayEmail.
        client._displayEmail = displayName;
        client._socialType = socialType;
        // apply writes the preferences in the background; the in-memory fields above are already
        // current.
        client._sharedPreferences.edit()
                .putString("UID", uid)
                .putString("Email", displayName)
                .putInt("Login Type", socialType)
                .apply();
        // Order: fill in the loyalty screen, report the new user level, then remove the login
        // fragment, which also calls provider.loginFinished.
        client.updateCurrentUserView();
        client.onUserLevelChanged();
        client.closeLogin();
    }

    /** The URI of a Gigya method, with the API key; the caller adds the method's parameters. */
    public final Uri.Builder createBuilder(String method) {
        // apiKey travels as a query parameter only until call moves the whole query into the POST
        // body; for example createBuilder("accounts.login") gives ".../accounts.login?apiKey=KEY".
        return Uri.parse(_baseUrl + method).buildUpon().appendQueryParameter("apiKey", _apiKey);
    }

    /** POSTs the method with the URI's parameters, signed; the listener gets Gigya's answer. */
    public final void call(Uri uri, final GigyaResponseListener listener) {
        // The bare URL, without its query, is both the POST target and the URL that gets signed;
        // every parameter goes in the body.
        String url = uri.buildUpon().clearQuery().build().toString();
        final TreeMap<String, String> params = new TreeMap<>();
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter gives the decoded first value, so a repeated name is sent once,
            // with its first value.
            params.put(name, uri.getQueryParameter(name));
        }
        params.put("format", "json");
        if (_userKey != null) {
            params.put("userKey", _userKey);
        }
        // Seconds, not milliseconds.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        // Sixteen random hex digits at most (toHexString drops leading zeros, so the length
        // varies) followed by the hex nanoTime.
        params.put("nonce", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime()));
        // Added last, after every other parameter, because the signature covers all of them;
        // getSignature skips "sig" itself.
        params.put("sig", getSignature(_secret, "POST", url, params));

        // The same listener gets both success and failure; getParams hands the map to Volley,
        // which form-encodes it as the body.
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, listener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Each request carries its own timestamp and nonce, so a cached answer would never match.
        request.setShouldCache(false);
        // endSession cancels by this tag.
        request.setTag(this);
        provider.getRequestQueue().add(request);
    }

    /**
     * Gigya's request signature: Base64(HMAC-SHA1(Base64-decoded secret, base string)), the base string being
     * "METHOD&" + encode(url) + "&" + encode(the parameters sorted by name, "name=encode(value)" joined with '&').
     */
    public static String getSignature(String secret, String httpMethod, String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        // A sorted copy, so the order is by name whatever map the caller passes.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Skipping "sig" lets the same map be signed before and after the signature is added.
            if ("sig".equals(entry.getKey())) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            // Names are left as they are and only values are encoded: {apiKey=k, format=json}
            // gives "apiKey=k&format=json".
            query.append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        Uri uri = Uri.parse(url);
        String normalizedUrl = uri.getScheme().toLowerCase(Locale.US) + "://"
                + uri.getEncodedAuthority().toLowerCase(Locale.US) + uri.getEncodedPath();
        // The URL and the whole query are encoded once more, so the separators inside them cannot
        // be confused with the two '&' of the base string: a query "a=1&b=x%20y" becomes
        // "a%3D1%26b%3Dx%2520y".
        String baseString = httpMethod.toUpperCase(Locale.US) + "&" + encode(normalizedUrl) + "&" + encode(query.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is the decoded bytes of the secret, not its Base64 text.
            mac.init(new SecretKeySpec(Base64.decode(secret, Base64.DEFAULT), "HmacSHA1"));
            byte[] sig = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps a line break out of the value sent as the "sig" parameter.
            return Base64.encodeToString(sig, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Rethrown unchecked, so call has no checked exception to handle.
            throw new IllegalStateException("Can't sign Gigya request: " + e.getMessage(), e);
        }
    }

    /** Gigya's signature of the UID that a login hands over: Base64(HMAC-SHA1(Base64-decoded secret, timestamp_UID)). */
    public static String getUidSignature(String secret, String timestamp, String uid) {
        // Uses the same key handling as getSignature; the message is the timestamp and UID joined
        // by "_", and onSocialLoginRedirect compares the result with the redirect's UIDSignature.
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base64.decode(secret, Base64.DEFAULT), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal((timestamp + "_" + uid).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException("Can't check Gigya's UID signature: " + e.getMessage(), e);
        }
    }

    /** Percent-encoding of RFC 3986, as Gigya's signatures use it. */
    private static String encode(String value) {
        try {
            // URLEncoder does form encoding; the replaces turn its output into RFC 3986 form: "a
            // b*~" encodes to "a+b*%7E" and becomes "a%20b%2A~". A literal '+' in the value is
            // already "%2B", so only spaces are touched. Null is encoded as "".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void startSession() {
        _loginFragmentContainerId = loginContainerId();
        // Already logged in: fill in the loyalty screen and start without the login screen.
        if (_uid != null) {
            updateCurrentUserView();
            provider.onSessionStarted(false);
            return;
        }
        boolean showLogin = false;
        if (_shouldShowOnLaunch) {
            Calendar remindMe = Calendar.getInstance();
            // A missing "RemindMe" reads as 0, the epoch, which is always before today's noon, so
            // the login is shown.
            remindMe.setTimeInMillis(_sharedPreferences.getLong("RemindMe", 0L));
            Calendar noon = Calendar.getInstance();
            noon.set(Calendar.HOUR_OF_DAY, 12);
            noon.set(Calendar.MINUTE, 0);
            noon.set(Calendar.SECOND, 0);
            noon.set(Calendar.MILLISECOND, 0);
            // Shows the login only when the stored time is earlier than noon today in the device's
            // time zone: a stored time of 13:00 today gives false, and 18:00 yesterday gives true.
            showLogin = remindMe.before(noon);
        }
        provider.onSessionStarted(showLogin);
    }

    @Override
    public void endSession() {
        // Drops every pending call and geocoding request, since each one is tagged with this
        // client.
        provider.getRequestQueue().cancelAll(this);
    }

    @Override
    public boolean isLoggedIn() {
        return _uid != null;
    }

    @Override
    public void showWelcome() {
        _loginFragmentContainerId = loginContainerId();
        // Does nothing when the login fragment is already shown or there is no container to put it
        // in.
        if (_loginFragment != null || _loginFragmentContainerId == 0) {
            return;
        }
        _loginFragment = new GigyaLoginFragment();
        Bundle args = new Bundle(1);
        // The fragment reads this argument to pick its first screen.
        args.putInt("com.quavaren.registration.START_WITH", 0);
        _loginFragment.setArguments(args);
        _loginFragment._gigyaClient = this;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(_loginFragmentContainerId, _loginFragment);
        // Allowing state loss lets this run after the activity has saved its state without
        // throwing.
        transaction.commitAllowingStateLoss();
        provider.loginStarted();
    }

    @Override
    public boolean onBackPressed() {
        GigyaLoginFragment fragment = _loginFragment;
        if (fragment == null || fragment._view == null) {
            return false;
        }
        // && binds tighter than ||: return to child 0 from child 1 unless the fragment started on
        // 1, or from child 3 when it started on 0. Child 2 steps back to 1. For example, started
        // on 1 and showing 1: neither case matches, _initialFlip is not 0, so the login closes.
        int displayed = fragment._view.getDisplayedChild();
        if (displayed == 1 && fragment._initialFlip != 1 || displayed == 3 && fragment._initialFlip == 0) {
            fragment._view.setDisplayedChild(0);
            return true;
        }
        if (displayed == 2) {
            fragment._view.setDisplayedChild(1);
            return true;
        }
        if (fragment._initialFlip == 0) {
            // The welcome screen shown on launch: leaving it leaves the app
            return false;
        }
        closeLogin();
        return true;
    }

    @Override
    public Fragment getLoyaltyFragment() {
        _loginFragmentContainerId = loginContainerId();
        // A new fragment on each call; the client keeps only the latest, and updateCurrentUserView
        // and startSocialLogin use that one.
        _loyaltyFragment = new GigyaLoyaltyFragment();
        _loyaltyFragment._gigyaClient = this;
        return _loyaltyFragment;
    }

    /** The activity's full-screen container for the login screens, or 0 when it has none. */
    private int loginContainerId() {
        return activity.findViewById(R.id.mainFullscreenContent) != null ? R.id.mainFullscreenContent : 0;
    }

    @Override
    public void handleIntent(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        // Only an intent whose full URI starts with the redirect URI is handled; with no redirect
        // URI configured, nothing is.
        if (data != null && !TextUtils.isEmpty(_redirectUri) && data.toString().startsWith(_redirectUri)) {
            onSocialLoginRedirect(data);
        }
    }

    public final void updateCurrentUserView() {
        GigyaLoyaltyFragment fragment = _loyaltyFragment;
        // _email is null until the loyalty fragment has its view, and then nothing is updated.
        if (fragment != null && fragment._email != null) {
            fragment._email.setText(_displayEmail);
            fragment.showLoggedIn(true);
        }
    }

    public final void closeLogin() {
        if (_loginFragment != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(_loginFragment);
            transaction.commitAllowingStateLoss();
            _loginFragment = null;
        }
        // Called even when no login fragment was shown, so the provider always hears that the
        // login ended.
        provider.loginFinished();
    }

    /**
     * Opens Gigya's social login page for the type (1: Facebook, 2: Twitter, 3: Google), from the login or loyalty
     * screen so that its result comes back to onActivityResult (request 7474); a redirect to the app comes back
     * through handleIntent.
     */
    public final void startSocialLogin(int socialType) {
        // Kept before the page opens because SocialLoginListener and FinalizeRegistrationListener
        // store it with the account; an index outside 0..3 throws ArrayIndexOutOfBoundsException
        // on the next line.
        _socialType = socialType;
        // Not built with createBuilder or signed: the page is opened in another activity and takes
        // client_id instead of apiKey.
        Uri uri = Uri.parse(_baseUrl + "socialize.login").buildUpon()
                .appendQueryParameter("client_id", _apiKey)
                .appendQueryParameter("x_provider", SOCIAL_PROVIDER_VALUES[socialType])
                .appendQueryParameter("redirect_uri", _redirectUri)
                .appendQueryParameter("response_type", "token")
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Prefers the login fragment, then the loyalty fragment, each only if added, so the result
        // goes to that fragment's onActivityResult.
        Fragment fragment = _loginFragment != null && _loginFragment.isAdded() ? _loginFragment
                : _loyaltyFragment != null && _loyaltyFragment.isAdded() ? _loyaltyFragment : null;
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, 7474);
            } else {
                // With neither fragment added there is no result; the outcome can only arrive as a
                // redirect through handleIntent.
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity for the social login page: " + e.getMessage());
            AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false)
                    .show(activity.getSupportFragmentManager(), "alert");
        }
    }

    /** The social login page's result: its data is the redirect URI with the login's outcome. */
    public final void onSocialLoginResult(int resultCode, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != Activity.RESULT_OK || uri == null) {
            // Cancelled, or a browser that answers through the redirect (handleIntent) instead
            Log.d(TAG, "Social login page closed without a result: " + resultCode);
            return;
        }
        // The result carries the same redirect URI that handleIntent would get, so both share one
        // parser.
        onSocialLoginRedirect(uri);
    }

    /**
     * The outcome of socialize.login, from the redirect's query or fragment: UID (with Gigya's UIDSignature of it and
     * signatureTimestamp, without which it isn't taken), or errorCode and regToken.
     */
    public final void onSocialLoginRedirect(Uri uri) {
        Uri params = uri;
        if (uri.getQueryParameter("UID") == null && uri.getQueryParameter("errorCode") == null
                && uri.getEncodedFragment() != null) {
            params = Uri.parse("?" + uri.getEncodedFragment());
        }
        String uid = params.getQueryParameter("UID");
        String regToken = params.getQueryParameter("regToken");
        int errorCode;
        try {
            String code = params.getQueryParameter("errorCode");
            // A missing errorCode counts as success (0); a non-numeric one becomes -14, which
            // falls to the failure branch below.
            errorCode = code == null ? 0 : Integer.parseInt(code);
        } catch (NumberFormatException e) {
            errorCode = -14;
        }

        // The UID is accepted only with errorCode 0 and a UIDSignature equal to the one computed
        // from signatureTimestamp and the UID; && short-circuits, so no signature is computed for
        // an empty UID. Anything else goes to the last branch.
        if (errorCode == 0 && !TextUtils.isEmpty(uid) && getUidSignature(_secret,
                params.getQueryParameter("signatureTimestamp"), uid).equals(params.getQueryParameter("UIDSignature"))) {
            showLoading();
            // Reads the profile by UID; SocialLoginListener stores the first and last name as the
            // display name.
            call(createBuilder("accounts.getAccountInfo").appendQueryParameter("UID", uid)
                    .appendQueryParameter("include", "profile").build(), new SocialLoginListener(this));
        } else if (errorCode == 206001 && !TextUtils.isEmpty(regToken)) {
            // Account pending registration: ask for what's missing
            showLoading();
            // With no UID yet, the regToken reads the partial profile so
            // IncompleteRegistrationListener can pre-fill the signup form.
            call(createBuilder("accounts.getAccountInfo").appendQueryParameter("regToken", regToken)
                    .appendQueryParameter("include", "profile").build(), new IncompleteRegistrationListener(this, regToken));
        } else {
            String message = params.getQueryParameter("errorMessage");
            Log.w(TAG, "Social login failed: " + errorCode + " " + message);
            // The dialog is only dismissed when it is showing, since this can run before any call
            // started it.
            if (_loading.isAdded()) {
                _loading.dismissAllowingStateLoss();
            }
            AlertDialogFragment.newInstance(0, R.string.aptivada_login_failed, false)
                    .show(activity.getSupportFragmentManager(), "alert");
        }
    }

    private void showLoading() {
        // Prevents adding the same dialog fragment twice when flows overlap.
        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "gigya loading");
        }
    }

    /**
     * Gets Gigya's answers: errorCode 0 is complete; any other code is an error, with errorDetails (or errorMessage)
     * as its text. A network error is -1, an answer that isn't JSON -2.
     */
    public abstract static class GigyaResponseListener implements Response.Listener<String>, Response.ErrorListener {

        public abstract void onLoadComplete(JSONObject jsonObject);

        public abstract void onLoadError(int errorCode, String errorMessage, JSONObject jsonObject);

        @Override
        public void onResponse(String response) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                Log.e(TAG, "Gigya answer is not JSON: " + e.getMessage());
                // -2 is this class's code for an answer that isn't JSON.
                onLoadError(-2, null, null);
                return;
            }
            dispatch(json);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkResponse response = error.networkResponse;
            // An HTTP error can still carry Gigya's JSON answer; it is dispatched like a success,
            // so its own errorCode reaches onLoadError.
            if (response != null && response.data != null) {
                try {
                    dispatch(new JSONObject(new String(response.data, StandardCharsets.UTF_8)));
                    return;
                } catch (JSONException ignored) {
                    // Not Gigya's answer
                }
            }
            Log.w(TAG, "Gigya call failed: " + error);
            // -1: no answer, or one that isn't Gigya's.
            onLoadError(-1, null, null);
        }

        private void dispatch(JSONObject json) {
            // An answer without errorCode counts as complete.
            int errorCode = json.optInt("errorCode", 0);
            if (errorCode == 0) {
                onLoadComplete(json);
            } else {
                // optString gives "" when errorDetails is absent, and the fallback defaults to
                // null, so the message is null when neither field is there and each listener shows
                // its own default text.
                String message = json.optString("errorDetails");
                if (TextUtils.isEmpty(message)) {
                    message = json.optString("errorMessage", null);
                }
                onLoadError(errorCode, message, json);
            }
        }
    }

    /**
     * A registration: the zip is geocoded to city, state and country (GeocodeListener), then
     * an email registration goes initRegistration, register; a social one (its socialType and regToken from the
     * social login) goes setAccountInfo, finalizeRegistration (FinalizeRegistrationListener).
     */
    public class RegistrationListener extends GigyaResponseListener {
        /**
         * _step selects what onLoadComplete does with the next answer.
         */
        private static final int STEP_INIT = 0;
        private static final int STEP_REGISTER = 1;
        private static final int STEP_SET_ACCOUNT_INFO = 2;

        /**
         * Lets GeocodeListener, a static class, reach this client through the listener.
         */
        public final GigyaClient gigyaClient = GigyaClient.this;
        public final int _socialType;
        public final String _email;
        public final String _password;
        public final String _firstName;
        public final String _lastName;
        public final boolean _isFemale;
        public final String _zip;
        /** yyyy-MM-dd */
        public final String _birthday;
        /**
         * For social registration it comes from the constructor; for email it is filled in from
         * the initRegistration answer.
         */
        public String _regToken;
        /**
         * Filled in by GeocodeListener; any that stay null are left out of profile().
         */
        public String _city;
        public String _state;
        public String _country;
        public int _step = STEP_INIT;

        public RegistrationListener(String email, String password, String firstName, String lastName,
                                    boolean isFemale, String zip, String birthday) {
            // Email registration: socialType 0 and no regToken, so GeocodeListener goes on to
            // initRegistration.
            this(0, email, password, firstName, lastName, isFemale, zip, birthday, null);
        }

        public RegistrationListener(int socialType, String email, String firstName, String lastName,
                                    boolean isFemale, String zip, String birthday, String regToken) {
            // Social registration: no password, since the account signs in through its provider.
            this(socialType, email, null, firstName, lastName, isFemale, zip, birthday, regToken);
        }

        private RegistrationListener(int socialType, String email, String password, String firstName,
                                     String lastName, boolean isFemale, String zip, String birthday,
                                     String regToken) {
            _socialType = socialType;
            _email = email;
            _password = password;
            _firstName = firstName;
            _lastName = lastName;
            _isFemale = isFemale;
            _zip = zip;
            _birthday = birthday;
            _regToken = regToken;
        }

        public final void startRegistration() {
            showLoading();
            // The zip is passed both as the address and as a postal_code component filter, so the
            // match has to be a postal code.
            String url = Uri.parse(_geocodeUrl).buildUpon()
                    .appendQueryParameter("address", _zip)
                    .appendQueryParameter("components", "postal_code:" + _zip)
                    .build().toString();
            GeocodeListener callback = new GeocodeListener(this);
            // With no body this is a GET; the answer goes to GeocodeListener, which starts the
            // Gigya steps.
            JsonObjectRequest request = new JsonObjectRequest(url, callback, callback);
            // Tagged with the client, not with this listener, so endSession cancels it along with
            // the Gigya calls.
            request.setTag(GigyaClient.this);
            provider.getRequestQueue().add(request);
        }

        /** Sends the profile of a social account pending registration, then finalizes it. */
        public final void finalizeSocialLogin() {
            // Moves to the step whose answer triggers finalizeRegistration in onLoadComplete's
            // default branch.
            _step = STEP_SET_ACCOUNT_INFO;
            call(createBuilder("accounts.setAccountInfo")
                    .appendQueryParameter("regToken", _regToken)
                    .appendQueryParameter("profile", profile().toString())
                    .build(), this);
        }

        /** The profile Gigya keeps; IncompleteRegistrationListener reads it back. */
        public final JSONObject profile() {
            // Sent as a JSON string in a single "profile" parameter, which call form-encodes into
            // the body.
            JSONObject profile = new JSONObject();
            try {
                profile.put("email", _email)
                        .put("firstName", _firstName)
                        .put("lastName", _lastName)
                        .put("gender", _isFemale ? "f" : "m")
                        .put("zip", _zip);
                if (_city != null) {
                    profile.put("city", _city);
                }
                if (_state != null) {
                    profile.put("state", _state);
                }
                if (_country != null) {
                    profile.put("country", _country);
                }
                // "1990-04-07" gives birthYear 1990, birthMonth 4 and birthDay 7; any other shape
                // leaves the birth fields out. A non-numeric part is caught below, and the fields
                // put before it stay in the profile.
                String[] date = _birthday.split("-");
                if (date.length == 3) {
                    profile.put("birthYear", Integer.parseInt(date[0]))
                            .put("birthMonth", Integer.parseInt(date[1]))
                            .put("birthDay", Integer.parseInt(date[2]));
                }
            } catch (JSONException | NumberFormatException e) {
                Log.e(TAG, "Building the registration profile: " + e.getMessage());
            }
            return profile;
        }

        @Override
        public void onLoadComplete(JSONObject jsonObject) {
            try {
                switch (_step) {
                    case STEP_INIT:
                        // The initRegistration answer supplies the regToken that register needs.
                        _regToken = jsonObject.getString("regToken");
                        _step = STEP_REGISTER;
                        // finalizeRegistration=true lets this one call create and complete the
                        // account, so its answer carries the UID.
                        call(createBuilder("accounts.register")
                                .appendQueryParameter("email", _email)
                                .appendQueryParameter("password", _password)
                                .appendQueryParameter("regToken", _regToken)
                                .appendQueryParameter("profile", profile().toString())
                                .appendQueryParameter("finalizeRegistration", "true")
                                .build(), this);
                        break;
                    case STEP_REGISTER:
                        // Email registration done: the email is the display name and the login
                        // type is 0.
                        _loading.dismissAllowingStateLoss();
                        storeLogin(GigyaClient.this, jsonObject.getString("UID"), _email, _password, 0);
                        break;
                    default:
                        // setAccountInfo succeeded; a separate listener finalizes the account and
                        // stores the login, and the loading dialog stays up until it answers.
                        call(createBuilder("accounts.finalizeRegistration")
                                .appendQueryParameter("regToken", _regToken)
                                .appendQueryParameter("include", "profile")
                                .build(), new FinalizeRegistrationListener(GigyaClient.this, _regToken));
                        break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException in registration step " + _step + ": " + e.getMessage());
                // -10 covers an answer missing regToken or UID.
                onLoadError(-10, null, jsonObject);
            }
        }

        @Override
        public void onLoadError(int errorCode, String errorMessage, JSONObject jsonObject) {
            Log.w(TAG, "onLoadError during registration step " + _step + ": " + errorCode + " " + errorMessage);
            _loading.dismissAllowingStateLoss();
            AlertDialogFragment alert;
            // 206002 is shown as pending verification; -7 and -9 are GeocodeListener's "not OK"
            // and "no results" and are shown as an invalid zip. Other failures show Gigya's text
            // when there is some, else the generic failure; -6 and -8 come without a message and
            // get the generic one.
            if (errorCode == 206002) {
                alert = AlertDialogFragment.newInstance(0, R.string.gigya_pending_verification, false);
            } else if (errorCode == -7 || errorCode == -9) {
                alert = AlertDialogFragment.newInstance(0, R.string.triton_signup_invalid_zipcode, false);
            } else if (!TextUtils.isEmpty(errorMessage)) {
                alert = AlertDialogFragment.newInstance(activity.getString(R.string.triton_create_failed),
                        errorMessage, false);
            } else {
                alert = AlertDialogFragment.newInstance(0, R.string.triton_create_failed, false);
            }
            alert.show(activity.getSupportFragmentManager(), "alert");
        }
    }

    /**
     * Asks for the email to send a password reset to, pre-filled from the login screen's email
     * field.
     */
    public static class RecoverPasswordDialog extends DialogFragment {
        public final GigyaClient gigyaClient;
        public final EditText emailField;

        public RecoverPasswordDialog(GigyaClient gigyaClient, EditText editText) {
            this.gigyaClient = gigyaClient;
            this.emailField = editText;
        }

        /** The framework's, when it restores the dialog (rotation, process restore): its client is gone, so it closes. */
        public RecoverPasswordDialog() {
            this(null, null);
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Restored without a client: turning off showsDialog keeps the framework from calling
            // onCreateDialog, which would read the null client and field.
            if (gigyaClient == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public final Dialog onCreateDialog(Bundle bundle) {

            RegistrationClient registrationClient;

            EditText editText = new EditText((registrationClient = this.gigyaClient).activity);

            EditText editText2 = this.emailField;
            // The new field is pre-filled only when the login screen's field isn't empty.
            if (!TextUtils.isEmpty(editText2.getText())) {
                editText.setText(editText2.getText().toString());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(registrationClient.activity);

            builder.setTitle(R.string.triton_recover_password_title);
            builder.setMessage(R.string.triton_recover_password_message);
            builder.setView(editText);
            builder.setPositiveButton(R.string.triton_send_password_button, new RecoverPasswordSendListener(this, editText, editText2, 0));
            builder.setNegativeButton(android.R.string.cancel, new RecoverPasswordCancelListener(0));
            return builder.create();
        }
    }

    /**
     * Answers accounts.login; it keeps the email because storeLogin shows it as the display name.
     */
    static class LoginListener extends GigyaClient.GigyaResponseListener {

        public final GigyaClient gigyaClient;
        public final String email;
        public final String password;

        public LoginListener(GigyaClient gigyaClient, String email, String password) {
            super();
            this.gigyaClient = gigyaClient;
            this.email = email;
            this.password = password;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            gigyaClient._loading.dismissAllowingStateLoss();
            try {
                // The password is passed on, but storeLogin does not keep it.
                GigyaClient.storeLogin(gigyaClient, response.getString("UID"), email, password, 0);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException parsing response for accounts.login: " + e.getMessage());
                // -3: a completed login without a UID.
                onLoadError(-3, null, null);
            }
        }

        @Override
        public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
            Log.w("GigyaClient", "onLoadError " + "accounts.login" + " " + errorCode + " " + errorMessage);
            gigyaClient._loading.dismissAllowingStateLoss();

            // Gigya's own text when it sent one, else the app's invalid-login message.
            String msg = TextUtils.isEmpty(errorMessage) ? gigyaClient.activity.getString(R.string.triton_invalid_login) : errorMessage;

            AlertDialogFragment.newInstance((String)null, msg, false)
                    .show(gigyaClient.activity.getSupportFragmentManager(), "alert");

        }

    }

    /**
     * Answers getAccountInfo for a regToken and opens the social signup form with whatever profile
     * Gigya already has.
     */
    static class IncompleteRegistrationListener extends GigyaClient.GigyaResponseListener {
        public final GigyaClient gigyaClient;
        public final String regToken;

        public IncompleteRegistrationListener(GigyaClient gigyaClient, String regToken) {
            super();
            this.gigyaClient = gigyaClient;
            this.regToken = regToken;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            gigyaClient._loading.dismissAllowingStateLoss();
            try {
                JSONObject profile = response.getJSONObject("profile");
                String birthday = null;

                if (profile.has("birthYear") && profile.has("birthMonth") && profile.has("birthDay")) {
                    // Not zero-padded: 1990, 4 and 7 give "1990-4-7", which profile() splits and
                    // parses back the same way.
                    birthday = "" + profile.optInt("birthYear") + "-" + profile.optInt("birthMonth") + "-" + profile.optInt("birthDay");
                }
                GigyaLoginFragment gigyaLoginFragment = gigyaClient._loginFragment;
                // An open login fragment switches to the form; otherwise a new fragment starts in
                // the social-registration form and is added to the login container.
                if (gigyaLoginFragment != null) {
                    gigyaLoginFragment.showSocialSignup(regToken, profile.optString("email"), profile.optString("firstName"), profile.optString("lastName"), profile.optString("gender"), profile.optString("zip"), birthday);
                } else {
                    gigyaClient._loginFragment = GigyaLoginFragment.newSocialRegistrationInstance(regToken, profile.optString("email"), profile.optString("firstName"), profile.optString("lastName"), profile.optString("gender"), profile.optString("zip"), birthday);
                    gigyaClient._loginFragment._gigyaClient = gigyaClient;
                    FragmentTransaction beginTransaction = gigyaClient.activity.getSupportFragmentManager().beginTransaction();
                    beginTransaction.add(gigyaClient._loginFragmentContainerId, gigyaClient._loginFragment);
                    beginTransaction.commit();
                    gigyaClient.provider.loginStarted();
                }
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException getting profile from accounts.getAccountInfo for incomplete registration: " + e.getMessage());
                // -13: the answer had no profile object.
                onLoadError(-13, null, response);
            }
        }

        @Override
        public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
            Log.w("GigyaClient", "onLoadError during get account info for incomplete social registration: " + errorCode + " " + errorMessage);
            // Only closes the dialog; no alert is shown.
            gigyaClient._loading.dismissAllowingStateLoss();
        }
    }

    /**
     * Answers accounts.finalizeRegistration and stores the social login it completes.
     */
    static class FinalizeRegistrationListener extends GigyaClient.GigyaResponseListener {

        public final GigyaClient gigyaClient;
        public final String regToken;

        public FinalizeRegistrationListener(GigyaClient gigyaClient, String regToken) {
            this.gigyaClient = gigyaClient;
            this.regToken = regToken;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            gigyaClient._loading.dismissAllowingStateLoss();
            try {
                JSONObject profile = response.getJSONObject("profile");
                // The display name is "firstName lastName", and the login type is the one
                // startSocialLogin saved on the client.
                GigyaClient.storeLogin(gigyaClient, response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", gigyaClient._socialType);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException getting profile or UID from accounts.finalizeRegistration: " + e.getMessage());
                // -11: the answer lacked the profile, a name field or the UID.
                onLoadError(-11, null, response);
            }
        }

        @Override
        public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
            Log.w("GigyaClient", "onLoadError during finalize social registration: " + errorCode + " " + errorMessage);

            gigyaClient._loading.dismissAllowingStateLoss();

            FragmentActivity activity = gigyaClient.activity;
            ProgressDialogFragment loading = gigyaClient._loading;

            // Still pending registration: uses the answer's regToken when it has one, else the one
            // it was made with, shows the dialog again and reads the account so the form can ask
            // for what's still missing.
            if (errorCode == 206001) {
                String realToken;

                if (response != null && response.has("regToken")) {
                    realToken = response.optString("regToken");
                } else {
                    realToken = this.regToken;
                }

                if (!loading.isAdded()) {
                    loading.show(activity.getSupportFragmentManager(), "gigya loading");
                }

                gigyaClient.call(gigyaClient
                        .createBuilder("accounts.getAccountInfo")
                        .appendQueryParameter("regToken", realToken)
                        .build(), new IncompleteRegistrationListener(gigyaClient, realToken));
            } else if (errorCode == 206002) {
                if (loading.isAdded()) {
                    loading.dismissAllowingStateLoss();
                }
                AlertDialogFragment.newInstance(0, R.string.gigya_pending_verification, false).show(activity.getSupportFragmentManager(), "alert");
            }
        }

    }

    /**
     * Answers getAccountInfo by UID after a verified social login and stores that login.
     */
    static class SocialLoginListener extends GigyaClient.GigyaResponseListener {
        public final GigyaClient gigyaClient;

        public SocialLoginListener(GigyaClient gigyaClient) {
            super();
            this.gigyaClient = gigyaClient;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            gigyaClient._loading.dismissAllowingStateLoss();
            try {
                JSONObject profile = response.getJSONObject("profile");
                GigyaClient.storeLogin(gigyaClient, response.getString("UID"), profile.getString("firstName") + " " + profile.getString("lastName"), "", gigyaClient._socialType);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException getting profile or UID from accounts.getAccountInfo: " + e.getMessage());
                // -12: the answer lacked the profile, a name field or the UID.
                onLoadError(-12, null, response);
            }
        }

        @Override
        public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
            Log.w("GigyaClient", "onLoadError " + "getting account info for social login" + " " + errorCode + " " + errorMessage);
            this.gigyaClient._loading.dismissAllowingStateLoss();
        }
    }

    /**
     * Answers a password-reset call with an alert either way.
     */
    static class ResetPasswordListener extends GigyaClient.GigyaResponseListener {
        public final GigyaClient gigyaClient;

        public ResetPasswordListener(GigyaClient gigyaClient) {
            super();
            this.gigyaClient = gigyaClient;
        }

        @Override
        public final void onLoadComplete(JSONObject response) {
            gigyaClient._loading.dismissAllowingStateLoss();
            // Success has nothing to read; it only confirms that the email was sent.
            AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false).show(gigyaClient.activity.getSupportFragmentManager(), "alert");
        }

        @Override
        public final void onLoadError(int errorCode, String errorMessage, JSONObject response) {
            gigyaClient._loading.dismissAllowingStateLoss();
            Log.w("GigyaClient", "onLoadError " + "accounts.resetPassword" + " " + errorCode + " " + errorMessage);

            String msg;

            if (TextUtils.isEmpty(errorMessage)) {
                // Gigya's text when it sent one, else the app's recover-failed message, under a
                // not-sent title.
                msg = gigyaClient.activity.getString(R.string.triton_recover_failed);
            } else {
                msg = errorMessage;
            }

            AlertDialogFragment.newInstance(gigyaClient.activity.getString(R.string.triton_recover_not_sent), msg, false).show(gigyaClient.activity.getSupportFragmentManager(), "alert");
        }
    }

    /**
     * Raw listener types, so onResponse takes an Object; JsonObjectRequest delivers a JSONObject,
     * which the cast below relies on.
     */
    public static final class GeocodeListener implements Response.Listener, Response.ErrorListener {

        public final GigyaClient.RegistrationListener listener;

        public GeocodeListener(GigyaClient.RegistrationListener listener) {
            this.listener = listener;
        }

        @Override // com.android.volley.Response.Listener
        public final void onResponse(Object obj) {
            GigyaClient.RegistrationListener registrationListener = this.listener;
            JSONObject jsonObject = (JSONObject) obj;
            try {
                // A status other than "OK" reports -7, shown as an invalid zip.
                if (!"OK".equals(jsonObject.getString("status"))) {
                    Log.e("GigyaClient", "Error geocoding zip code: " + jsonObject.getString("status") + " " + jsonObject.optString("error_message", "no message"));
                    registrationListener.onLoadError(-7, null, null);
                    return;
                }
                JSONArray results = jsonObject.getJSONArray("results");
                // No results reports -9, also shown as an invalid zip.
                if (results.length() < 1) {
                    Log.e("GigyaClient", "No results geocoding zip code: " + registrationListener._zip);
                    registrationListener.onLoadError(-9, null, null);
                    return;
                } else {
                    // Only the first result is used.
                    JSONArray components = results.getJSONObject(0).getJSONArray("address_components");
                    int componentCount = components.length();
                    for (int i = 0; i < componentCount; i++) {
                        // Stops early once city, state and country are all set.
                        if (registrationListener._city != null && registrationListener._state != null && registrationListener._country != null) {
                            break;
                        }
                        JSONObject component = components.getJSONObject(i);
                        String shortName = component.getString("short_name");
                        JSONArray types = component.getJSONArray("types");
                        int typeCount = types.length();
                        // The first of a component's types that matches decides which field takes
                        // its short_name; a later component matching a field already set
                        // overwrites it as long as the loop is still running.
                        for (int j = 0; j < typeCount; j++) {
                            String type = types.getString(j);
                            if ("locality".equals(type)) {
                                registrationListener._city = shortName;
                                break;
                            } else if ("administrative_area_level_1".equals(type)) {
                                registrationListener._state = shortName;
                                break;
                            } else if ("country".equals(type)) {
                                registrationListener._country = shortName;
                                break;
                            }
                        }
                    }
                }
                // A social registration already has its regToken, so initRegistration is skipped.
                if (registrationListener._socialType != 0) {
                    registrationListener.finalizeSocialLogin();
                    return;
                }
                Uri call = registrationListener.gigyaClient.createBuilder("accounts.initRegistration").build();
                // The initRegistration answer returns to the same listener, still at STEP_INIT,
                // which continues with register.
                registrationListener.gigyaClient.call(call, registrationListener);
            } catch (JSONException e) {
                Log.e("GigyaClient", "JSONException parsing geocoding response: " + e.getMessage(), e);
                // -8: the geocoding answer lacked status, results or a component field.
                registrationListener.onLoadError(-8, null, null);
            }
        }

        @Override // com.android.volley.Response.ErrorListener
        public final void onErrorResponse(VolleyError volleyError) {
            GigyaClient.RegistrationListener registrationListener = this.listener;
            Log.e("GigyaClient", "Error geocoding zip code: " + volleyError.getMessage(), volleyError);
            // -6: the geocoding request itself failed; it is shown with the generic failure text.
            registrationListener.onLoadError(-6, null, null);
        }
    }
}
