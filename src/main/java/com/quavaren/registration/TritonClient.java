/*
 * Signs members in and opens the station's loyalty site through an XML member API, with the client
 * object holding the whole flow's state in public fields. startSession asks for station info, and
 * SessionHandler stores the site name and login domain, then tells the provider how the session
 * started. Every API call is a relative URL carrying a token, which call queues on the provider's
 * Volley queue. Each answer is parsed into a TritonXmlHandler and passed to one TritonLoadHandler
 * subclass (session, login, auth token, password, create member), which updates the client, the
 * shared _loading dialog and the preferences. Facebook sign-in runs login, then profile, then the
 * social lookup.
 */
package com.quavaren.registration;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.radio.station.WAVA.FM.R;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

/**
 * Sign-in and loyalty through Triton Loyalty's member API (XML over HTTP, on the base URL of the registration
 * settings). Every call is signed with {@link #getToken}: the MD5 of the call's values followed by the partner's
 * shared secret. The member id, email and login type are kept in the "TritonPrefs" preferences.
 */
public class TritonClient extends RegistrationClient {

    private static final String TAG = "TritonClient";

    /** What a GetStationInfo answer is for. */
    public enum Task {
        NONE,
        /**
         * Set only by startSession and cleared by SessionHandler and endSession; a station-info
         * answer that arrives while the task is NONE is only logged.
         */
        START_SESSION
    }

    /**
     * Each array lists the element names a call's handler keeps, after any namespace prefix is
     * removed; matching is case-sensitive, so "memberID" and "MemberID" are different tags.
     */
    public static final String[] STATION_INFO_TAGS = {"siteName", "LoginDomain"};
    public static final String[] VERIFY_CREDENTIALS_TAGS = {"memberID"};
    public static final String[] LOOKUP_SOCIAL_TAGS = {"MemberID"};
    public static final String[] AUTHTOKEN_TAGS = {"Status", "Message"};
    public static final String[] CREATE_MEMBER_TAGS = {"MemberID"};
    public static final String[] SEND_PASSWORD_TAGS = {"Status"};

    /** Triton's verification timestamp: UTC, yyyyMMddHHmmss. */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    static {
        // Formats in UTC whatever the device zone is, so the 14-digit year-first value sent in a
        // URL matches the one hashed into its token.
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Leaves out I, O, l, 0 and 1, which gives 24 + 25 + 8 = 57 characters to draw from.
     */
    private static final String PASSWORD_CHARACTERS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String _baseUrl;
    public final String _siteId;
    public final String _secret;
    public final String _partnerName;
    public final String _geocodeUrl;
    public final boolean _shouldShowOnLaunch;
    /**
     * Holds MemberID, Email, "Login Type" (true for Facebook) and RemindMe (epoch millis), written
     * by storeLogin and remindLater.
     */
    public final SharedPreferences _sharedPreferences;
    /**
     * One progress dialog shared by every call; callers check isAdded before showing it, because
     * adding a fragment that is already added throws.
     */
    public final ProgressDialogFragment _loading;

    /**
     * The fields below are read and written directly by the handlers, the callback and the login
     * and loyalty fragments.
     */
    public Task _task = Task.NONE;
    public String _siteName;
    public String _loginDomain;
    public String _memberId;
    public String _displayEmail;
    public boolean _isFromFacebook;
    public TritonLoginFragment _loginFragment;
    public TritonLoyaltyFragment _loyaltyFragment;
    /**
     * 0 means the activity has no full-screen container, and the login screens are then not shown.
     */
    @IdRes
    public int _loginFragmentContainerId;
    /**
     * Created on the first Facebook sign-in and dropped by endSession, so the next sign-in
     * registers a fresh callback.
     */
    public CallbackManager _callbackManager;

    /**
     * @param baseUrl     the member API, e.g. https://api.example/Subscriptions.svc/
     * @param geocodeUrl  the geocoding service (Google's JSON form) that turns a Facebook location into a postal code
     */
    public TritonClient(@NonNull FragmentActivity activity, @NonNull RegistrationFeatureProvider provider,
                        @NonNull Registration feature, String baseUrl, String siteId, String secret,
                        String partnerName, String geocodeUrl, boolean shouldShowOnLaunch) {
        super(activity, provider, feature);
        // Adds the trailing slash that call relies on when it appends a relative path, e.g.
        // ".../Subscriptions.svc" becomes ".../Subscriptions.svc/"; baseUrl must not be null.
        _baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        _siteId = siteId;
        _secret = secret;
        _partnerName = partnerName;
        _geocodeUrl = geocodeUrl;
        _shouldShowOnLaunch = shouldShowOnLaunch;

        _loading = ProgressDialogFragment.newInstance();
        _loading._isIndeterminate = true;

        _sharedPreferences = activity.getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE);
        String memberId = _sharedPreferences.getString("MemberID", "");
        // A member counts as restored only when the stored id is non-empty; otherwise _memberId
        // stays null and isLoggedIn is false.
        if (!TextUtils.isEmpty(memberId)) {
            _memberId = memberId;
            _displayEmail = _sharedPreferences.getString("Email", "");
            _isFromFacebook = _sharedPreferences.getBoolean("Login Type", false);
        }
    }

    /** The MD5 (lowercase hex) of the data followed by the shared secret: the token every Triton call carries. */
    public static String getToken(String secret, String data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The secret is appended after the data before hashing, so callers pass only the
            // call's values, e.g. startSession hashes siteId + partnerName + secret.
            byte[] digest = md5.digest((data + secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff"), so each of
                // the 16 MD5 bytes gives exactly two digits and the token has 32 characters.
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    /** Stores the signed-in member, shows it on the loyalty screen and closes the login screens. */
    public static void storeLogin(TritonClient client, String memberId, String email, String password,
                                  boolean fromFacebook) {
        // The password is only needed for the call that signed in; it is not kept
        client._memberId = memberId;
        // apply writes in the background, but the in-memory preferences change at once, so later
        // reads in this process see the new member.
        client._sharedPreferences.edit()
                .putString("MemberID", memberId)
                .putString("Email", email)
                .putBoolean("Login Type", fromFacebook)
                .apply();
        // _memberId is already set here, so the loyalty screen and onUserLevelChanged see the
        // member as signed in before the login screens close.
        client.updateCurrentUserView(email, fromFacebook);
        client.onUserLevelChanged();
        client.closeLogin();
    }

    /** GETs the member API's relative url; the handler gathers the answer's tags for the load handler. */
    public final void call(String url, TritonXmlHandler handler, TritonLoadHandler loadHandler) {
        call(Request.Method.GET, url, null, handler, loadHandler);
    }

    public final void call(int method, String url, String body, TritonXmlHandler handler,
                           TritonLoadHandler loadHandler) {
        // The same load handler is passed as both the success and the error listener, and it reads
        // the handler given here; the request must parse into that same handler.
        TritonXmlRequest request = new TritonXmlRequest(method, _baseUrl + url, body, handler, loadHandler,
                loadHandler);
        // Caching is off because each signed URL, and in particular its timestamp, applies to one
        // call.
        request.setShouldCache(false);
        // The client is the request tag, which lets endSession cancel all of this client's pending
        // calls with cancelAll(this).
        request.setTag(this);
        provider.getRequestQueue().add(request);
    }

    @Override
    public void startSession() {
        _loginFragmentContainerId = loginContainerId();
        _task = Task.START_SESSION;
        // The token covers siteId + partnerName, and the partner name is hashed raw but
        // URL-encoded in the query.
        String url = "GetStationInfo/?siteID=" + _siteId + "&partnerName=" + Uri.encode(_partnerName)
                + "&token=" + getToken(_secret, _siteId + _partnerName);
        TritonXmlHandler handler = new TritonXmlHandler(STATION_INFO_TAGS);
        call(url, handler, new SessionHandler(this, handler));
    }

    @Override
    public void endSession() {
        _task = Task.NONE;
        // Cancelled requests deliver neither an answer nor an error, so no handler runs after the
        // session ends.
        provider.getRequestQueue().cancelAll(this);
        if (_callbackManager != null) {
            LoginManager.getInstance().unregisterCallback(_callbackManager);
            _callbackManager = null;
        }
    }

    @Override
    public boolean isLoggedIn() {
        // True from the moment storeLogin runs or the constructor restores a non-empty stored id.
        return _memberId != null;
    }

    @Override
    public void showWelcome() {
        _loginFragmentContainerId = loginContainerId();
        // Returns without doing anything when a login fragment is already showing or the activity
        // has no container for one.
        if (_loginFragment != null || _loginFragmentContainerId == 0) {
            return;
        }
        _loginFragment = TritonLoginFragment.newInstance(0);
        _loginFragment._tritonClient = this;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(_loginFragmentContainerId, _loginFragment);
        // Allowing state loss lets this run after the activity has saved its state, at the cost of
        // the transaction not being restored.
        transaction.commitAllowingStateLoss();
        provider.loginStarted();
    }

    @Override
    public boolean onBackPressed() {
        TritonLoginFragment fragment = _loginFragment;
        if (fragment == null || fragment._view == null) {
            return false;
        }
        int displayed = fragment._view.getDisplayedChild();
        // && binds tighter than ||: child 1 goes back to child 0 unless the fragment started on 1,
        // and child 3 goes back to 0 only when it started on 0 (showWelcome creates it with 0).
        if (displayed == 1 && fragment._initialFlip != 1 || displayed == 3 && fragment._initialFlip == 0) {
            fragment._view.setDisplayedChild(0);
            return true;
        }
        // Child 2 steps back to child 1 whatever screen the fragment started on.
        if (displayed == 2) {
            fragment._view.setDisplayedChild(1);
            return true;
        }
        if (fragment._initialFlip == 0) {
            // The welcome screen shown on launch: leaving it leaves the app
            return false;
        }
        // Any other case closes the login screens and consumes the back press.
        closeLogin();
        return true;
    }

    @Override
    public Fragment getLoyaltyFragment() {
        _loginFragmentContainerId = loginContainerId();
        // A new fragment on every call replaces the previous reference, so updateCurrentUserView
        // only reaches the one returned last.
        _loyaltyFragment = new TritonLoyaltyFragment();
        _loyaltyFragment._tritonClient = this;
        return _loyaltyFragment;
    }

    /** The activity's full-screen container for the login screens, or 0 when it has none. */
    private int loginContainerId() {
        return activity.findViewById(R.id.mainFullscreenContent) != null ? R.id.mainFullscreenContent : 0;
    }

    public final void updateCurrentUserView(String email, boolean isFromFacebook) {
        _displayEmail = email;
        _isFromFacebook = isFromFacebook;
        TritonLoyaltyFragment fragment = _loyaltyFragment;
        // The views exist only after the fragment has created them, so before that only the fields
        // are updated; _displayEmail and _isFromFacebook remain for the fragment to read later.
        if (fragment != null && fragment._email != null) {
            fragment._email.setText(email);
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
        // Runs even when no login fragment was open, so the provider always hears the login ended.
        provider.loginFinished();
    }

    /** Asks again in the given number of days, at noon, and closes the login screens. */
    public final void remindLater(int days) {
        Calendar remindAt = Calendar.getInstance();
        // Sets today's noon first and then adds the days, e.g. days = 3 at 09:00 gives noon three
        // days later; days = 0 after noon gives a time already past.
        remindAt.set(Calendar.HOUR_OF_DAY, 12);
        remindAt.set(Calendar.MINUTE, 0);
        remindAt.set(Calendar.SECOND, 0);
        remindAt.set(Calendar.MILLISECOND, 0);
        remindAt.add(Calendar.DAY_OF_MONTH, days);
        _sharedPreferences.edit().putLong("RemindMe", remindAt.getTimeInMillis()).apply();
        closeLogin();
    }

    /** A password for members who sign up through Facebook and never type one. */
    public final String generateRandomPassword() {
        // Each of the 12 characters is drawn independently from the 57-character set by
        // SecureRandom.
        StringBuilder password = new StringBuilder(12);
        for (int i = 0; i < 12; i++) {
            password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }

    /** Creates a member (POST CreateUpdateMember with the member as XML), signed in on success. */
    public final void callCreateUpdateMember(final String facebookId, final String email, final String password,
                                             String gender, String zipcode, String emailMe, String birthday) {
        // The dialog may already be up from the Facebook flow, and showing it again would fail.
        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }
        String timestamp = TIMESTAMP_FORMAT.format(new Date());
        // email appears twice because both the UserName and the Email fields carry it, and the
        // timestamp here is the same one sent in the URL.
        String token = getToken(_secret, _siteId + email + email + password + timestamp);
        StringBuilder member = new StringBuilder()
                .append("<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\">")
                .append("<member xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\">")
                .append("<a:MemberID>0</a:MemberID>")
                .append("<a:UserName>").append(escapeXml(email)).append("</a:UserName>")
                .append("<a:Password>").append(escapeXml(password)).append("</a:Password>")
                .append("<a:Email>").append(escapeXml(email)).append("</a:Email>")
                .append("<a:Gender>").append(escapeXml(gender)).append("</a:Gender>")
                .append("<a:Zip>").append(escapeXml(zipcode)).append("</a:Zip>")
                .append("<a:SiteID>").append(escapeXml(_siteId)).append("</a:SiteID>")
                .append("<a:BirthDate>").append(escapeXml(birthday)).append("</a:BirthDate>")
                .append("<a:EmailOptIn>").append(escapeXml(emailMe)).append("</a:EmailOptIn>");
        if (facebookId != null) {
            member.append("<a:FacebookID>").append(escapeXml(facebookId)).append("</a:FacebookID>");
        }
        member.append("</member></CreateUpdateMember>");
        String url = "CreateUpdateMember/?partnerName=" + Uri.encode(_partnerName) + "&timestamp=" + timestamp
                + "&token=" + token;
        TritonXmlHandler handler = new TritonXmlHandler(CREATE_MEMBER_TAGS);
        // The body is the member XML built above, and the URL carries only the partner name,
        // timestamp and token.
        call(Request.Method.POST, url, member.toString(), handler, new TritonLoadHandler(handler) {
            @Override
            public void onLoadComplete(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                String memberId = handler.getValue("MemberID");
                // The request sends MemberID 0, so an answer that is empty or still "0" counts as
                // no member created.
                if (memberId.length() > 0 && !"0".equals(memberId)) {
                    storeLogin(TritonClient.this, memberId, email, password, facebookId != null);
                } else {
                    Log.e(TAG, "CreateUpdateMember answered without a member id.");
                    AlertDialogFragment.newInstance(0, R.string.triton_create_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onLoadError(TritonXmlHandler handler) {
                _loading.dismissAllowingStateLoss();
                // A sync error shows the API's own ErrorMessage, while network and parse errors
                // show only the generic failure text.
                if (handler._isSyncError) {
                    AlertDialogFragment.newInstance(activity.getString(R.string.triton_create_failed),
                            handler.getErrorMessage(), false).show(activity.getSupportFragmentManager(), "alert");
                } else {
                    AlertDialogFragment.newInstance(0, R.string.triton_create_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }
        });
    }

    /**
     * A null value becomes an empty string, so an absent gender, zip or birthday is sent as an
     * empty element.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        // & is replaced first so the entities added afterwards are not escaped again, e.g. "a&b<c"
        // becomes "a&amp;b&lt;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Signs in through Facebook: its login, then its profile (FacebookProfileCallback), then Triton's lookup. */
    public final void facebookStartLogin() {
        // The callback is registered once per session; on success, onSuccess continues with the
        // profile request.
        if (_callbackManager == null) {
            _callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    requestFacebookProfile(result.getAccessToken());
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Facebook login cancelled");
                }

                @Override
                public void onError(@NonNull FacebookException error) {
                    Log.e(TAG, "Facebook login failed: " + error.getMessage());
                    AlertDialogFragment.newInstance(0, R.string.triton_facebook_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            });
        }
        AccessToken current = AccessToken.getCurrentAccessToken();
        // A current token is reused only when it is unexpired and already has the email
        // permission, which the lookup needs; otherwise the user goes through Facebook login.
        if (current != null && !current.isExpired() && current.getPermissions().contains("email")) {
            requestFacebookProfile(current);
        } else {
            LoginManager.getInstance().logIn(activity, _callbackManager, Arrays.asList("public_profile", "email"));
        }
    }

    public final void requestFacebookProfile(AccessToken accessToken) {
        if (!_loading.isAdded()) {
            _loading.show(activity.getSupportFragmentManager(), "triton loading");
        }
        Bundle parameters = new Bundle(1);
        // Asks only for the profile fields that FacebookProfileCallback and facebookRegistration
        // read.
        parameters.putString("fields", "id,email,first_name,last_name,gender,birthday,location");
        new GraphRequest(accessToken, "me", parameters, HttpMethod.GET, new FacebookProfileCallback(this)).executeAsync();
    }

    /**
     * Shows the Facebook sign-up screen, filled from the Facebook profile and the postal code found for its location
     * (null when none was found).
     */
    public final void facebookRegistration(JSONObject facebookData, String postalCode) {
        // The profile request and the lookup leave the dialog showing, so it is closed before the
        // sign-up screen appears.
        if (_loading.isAdded()) {
            _loading.dismissAllowingStateLoss();
        }
        if (_loginFragment == null) {
            // Keeps an already-known container and looks one up only when none was recorded.
            _loginFragmentContainerId = _loginFragmentContainerId != 0 ? _loginFragmentContainerId : loginContainerId();
            if (_loginFragmentContainerId == 0) {
                Log.e(TAG, "No container for the Facebook sign-up screen.");
                return;
            }
            _loginFragment = TritonLoginFragment.newInstance(3);
            _loginFragment._tritonClient = this;
            activity.getSupportFragmentManager().beginTransaction()
                    .add(_loginFragmentContainerId, _loginFragment)
                    .commitNowAllowingStateLoss();
            provider.loginStarted();
        }
        TritonLoginFragment fragment = _loginFragment;
        // The id and email are stored even when the view does not exist yet, so the sign-up can
        // still use them.
        fragment._facebookId = facebookData.optString("id");
        fragment._facebookEmail = facebookData.optString("email");
        // Without a view there are no widgets to fill, so the postal code, gender and birthday are
        // skipped.
        if (fragment._view == null) {
            return;
        }
        if (!TextUtils.isEmpty(postalCode)) {
            fragment._facebookZipcode.setText(postalCode);
        }
        // Anything other than "male", including a missing gender, selects the female button.
        boolean male = "male".equals(facebookData.optString("gender"));
        fragment._facebookMaleButton.setSelected(male);
        fragment._facebookFemaleButton.setSelected(!male);
        String birthday = facebookData.optString("birthday");
        if (!TextUtils.isEmpty(birthday)) {
            try {
                // Facebook gives MM/dd/yyyy
                SimpleDateFormat facebookFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                // Strict parsing rejects impossible day or month values instead of rolling them
                // over; any other shape throws ParseException, which is only logged and leaves the
                // button text as it was.
                facebookFormat.setLenient(false);
                Date date = facebookFormat.parse(birthday);
                // The quoted part is literal, so the button reads "DOB: " followed by yyyy-MM-dd.
                fragment._facebookSetBirthdayButton.setText(
                        new SimpleDateFormat("'DOB: 'yyyy-MM-dd", Locale.US).format(date));
            } catch (ParseException e) {
                Log.w(TAG, "Facebook birthday not in MM/dd/yyyy: " + birthday);
            }
        }
        fragment._view.setDisplayedChild(3);
    }

    /** Opens the station's loyalty site, signed in with the auth token when there is one. */
    public final void continueToLoyaltySite(String authToken, String authTokenId) {
        if (TextUtils.isEmpty(_loginDomain)) {
            Log.e(TAG, "No loyalty site: GetStationInfo gave no LoginDomain.");
            AlertDialogFragment.newInstance(0, R.string.triton_get_station_info_error, false)
                    .show(activity.getSupportFragmentManager(), "alert");
            return;
        }
        Uri.Builder builder = Uri.parse(_loginDomain.contains("://") ? _loginDomain : "https://" + _loginDomain)
                .buildUpon();
        // Both parameters are added only when a token exists; without one, the site opens with no
        // sign-in parameters.
        if (authToken != null) {
            builder.appendQueryParameter("authToken", authToken).appendQueryParameter("authTokenID", authTokenId);
        }
        FeatureColors colors = feature._colors;
        provider.showWebsite(colors._foreground, colors._background, builder.build().toString());
    }

    /** Gathers the text of the given tags (namespace prefixes ignored); an ErrorMessage makes it a sync error. */
    public static class TritonXmlHandler extends DefaultHandler {
        public final String[] _tags;
        /**
         * Keyed by prefix-free element name, and only the first occurrence of a tag is kept.
         */
        public final HashMap<String, String> _values = new HashMap<>();
        public boolean _isSyncError;
        public String _errorMessage;
        /**
         * Collects the characters of the current element; SAX may deliver one text node in several
         * characters calls.
         */
        public StringBuilder _text = new StringBuilder();

        public TritonXmlHandler(String[] tags) {
            _tags = tags;
        }

        @Override
        public void startDocument() {
            // Clearing here lets one handler be parsed into again, as onErrorResponse does with an
            // error body.
            _values.clear();
            _isSyncError = false;
            _errorMessage = null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The buffer is reset at each start tag and again at each end tag, so a parent only
            // gets text after its last child, e.g. <a><b>x</b>y</a> gives b "x" and a "y".
            _text = new StringBuilder();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            _text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // A parser that is not namespace-aware leaves localName empty, so qName is used and a
            // prefix such as "a:" in "a:MemberID" is cut off.
            String name = TextUtils.isEmpty(localName) ? qName : localName;
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
            String text = _text.toString().trim();
            // An ErrorMessage element anywhere in the answer marks the whole answer as a sync
            // error; other elements are kept only when listed in _tags and not seen before.
            if ("ErrorMessage".equals(name)) {
                _isSyncError = true;
                _errorMessage = text;
            } else if (!_values.containsKey(name) && Arrays.asList(_tags).contains(name)) {
                _values.put(name, text);
            }
            _text = new StringBuilder();
        }

        /** The tag's text, "" when the answer didn't have it. */
        public final String getValue(String tag) {
            String value = _values.get(tag);
            // Never returns null, so callers can test the length or compare strings directly.
            return value != null ? value : "";
        }

        public final String getErrorMessage() {
            return _errorMessage;
        }
    }

    /** Gets a call's answer: complete, or an error (a sync error from Triton, or a network or parse error). */
    public abstract static class TritonLoadHandler implements Response.Listener<DefaultHandler>, Response.ErrorListener {
        /**
         * The handler the request fills; onResponse ignores its argument and reads this one
         * instead.
         */
        public final TritonXmlHandler _handler;

        public TritonLoadHandler(TritonXmlHandler handler) {
            _handler = handler;
        }

        public abstract void onLoadComplete(TritonXmlHandler handler);

        public abstract void onLoadError(TritonXmlHandler handler);

        @Override
        public void onResponse(DefaultHandler response) {
            // An HTTP success can still carry an ErrorMessage, and such an answer goes to
            // onLoadError.
            if (_handler._isSyncError) {
                onLoadError(_handler);
            } else {
                onLoadComplete(_handler);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(TAG, "Triton call failed: " + error);
            NetworkResponse response = error.networkResponse;
            // Only a non-empty body is parsed; a failed parse is logged, and the handler keeps
            // whatever it had already read.
            if (response != null && response.data != null && response.data.length > 0) {
                // An error status can still carry Triton's error message
                try {
                    // A default SAXParserFactory is not namespace-aware, which is the case
                    // TritonXmlHandler handles through qName.
                    SAXParserFactory.newInstance().newSAXParser()
                            .parse(new InputSource(new ByteArrayInputStream(response.data)), _handler);
                } catch (Exception e) {
                    Log.w(TAG, "Error answer is not XML: " + e.getMessage());
                }
            }
            // Called whether or not the body parsed; _isSyncError tells the subclass which kind of
            // error it was.
            onLoadError(_handler);
        }
    }

    /**
     * Asks for the email to send a password to, prefilled from the login screen's email field.
     */
    public static class RecoverPasswordDialog extends DialogFragment {
        final TritonClient tritonClient;
        private final EditText emailField;

        RecoverPasswordDialog(TritonClient tritonClient, EditText emailField) {
            super();
            this.tritonClient = tritonClient;
            this.emailField = emailField;
        }

        /** The framework's, when it restores the dialog (rotation, process restore): its client is gone, so it closes. */
        public RecoverPasswordDialog() {
            this(null, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setShowsDialog(false) keeps the framework from building a dialog through
            // onCreateDialog, which reads tritonClient and emailField.
            if (tritonClient == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog gets its own field, and the login screen's field is only copied into it.
            final EditText editText = new EditText(tritonClient.activity);
            if (!TextUtils.isEmpty(emailField.getText())) {
                editText.setText(emailField.getText().toString());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(tritonClient.activity);
            builder.setTitle(R.string.triton_recover_password_title);
            builder.setMessage(R.string.triton_recover_password_message);
            builder.setView(editText);
            // The send listener gets this dialog, the new field and the login screen's field.
            builder.setPositiveButton(R.string.triton_send_password_button,
                    new RecoverPasswordSendListener(this, editText, emailField, 1));
            builder.setNegativeButton(android.R.string.cancel, new RecoverPasswordCancelListener(1));
            return builder.create();
        }
    }

    /**
     * Handles the GetStationInfo answer, which only startSession requests.
     */
    static class SessionHandler extends TritonClient.TritonLoadHandler {
        private final TritonClient tritonClient;

        SessionHandler(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
            super(handler);
            this.tritonClient = tritonClient;
        }

        @Override
        public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
            // Both values are stored before the task is checked, so a late answer still refreshes
            // them; continueToLoyaltySite needs _loginDomain.
            tritonClient._siteName = handler.getValue("siteName");
            tritonClient._loginDomain = handler.getValue("LoginDomain");
            if (tritonClient._task == TritonClient.Task.START_SESSION) {
                if (tritonClient._memberId != null) {
                    SharedPreferences sharedPreferences = tritonClient._sharedPreferences;
                    tritonClient.updateCurrentUserView(
                            sharedPreferences.getString("Email", ""),
                            tritonClient._isFromFacebook =
                                    sharedPreferences.getBoolean("Login Type", false)
                    );
                    tritonClient._task = TritonClient.Task.NONE;
                    // A signed-in member always passes false.
                    tritonClient.provider.onSessionStarted(false);
                } else {
                    Calendar remindMe = Calendar.getInstance();
                    SharedPreferences sharedPreferences = tritonClient._sharedPreferences;
                    // With no stored reminder the default 0 is the epoch, which is before any
                    // noon, so the result is true whenever showing on launch is enabled.
                    remindMe.setTimeInMillis(sharedPreferences.getLong("RemindMe", 0));

                    boolean beforeNoon = false;
                    if (tritonClient._shouldShowOnLaunch) {
                        Calendar noon = Calendar.getInstance();
                        noon.set(Calendar.HOUR_OF_DAY, 12);
                        noon.set(Calendar.MINUTE, 0);
                        noon.set(Calendar.SECOND, 0);
                        noon.set(Calendar.MILLISECOND, 0);
                        // Strictly before: after remindLater(1), today's launch and
                        // tomorrow-noon's launch give false (equal is not before), and the day
                        // after gives true.
                        beforeNoon = remindMe.before(noon);
                    }
                    tritonClient._task = TritonClient.Task.NONE;
                    tritonClient.provider.onSessionStarted(beforeNoon);
                }
            } else {
                Log.w("TritonClient", "GetStationInfo was called without a known or expected task set.");
            }
        }

        @Override
        public void onLoadError(TritonClient.TritonXmlHandler handler) {
            // Only a session start reports to the provider, with the API's message for sync errors
            // and a fixed string otherwise.
            if (tritonClient._task == TritonClient.Task.START_SESSION) {
                if (handler._isSyncError) {
                    tritonClient.provider.onSessionError(handler.getErrorMessage());
                } else {
                    tritonClient.provider.onSessionError(tritonClient.activity.getString(R.string.triton_get_station_info_error));
                }
            } else {
                if (handler._isSyncError) {
                    Log.e("TritonClient", "An unknown or unexpected task was set and the API called returned this error message: " + handler.getErrorMessage());
                } else {
                    Log.e("TritonClient", "An error occurred and furthermore data was loaded without a known or expected task being set.");
                }
            }
            // Cleared on every error path, so a later answer is not mistaken for a session start.
            tritonClient._task = TritonClient.Task.NONE;
        }
    }

    /**
     * Handles the auth-token answer and always goes on to continueToLoyaltySite, with nulls when
     * no token was found.
     */
    static class LoyaltyAuthTokenHandler extends TritonClient.TritonLoadHandler {
        private final TritonClient tritonClient;

        LoyaltyAuthTokenHandler(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
            super(handler);
            this.tritonClient = tritonClient;
        }

        @Override
        public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
            tritonClient._loading.dismissAllowingStateLoss();
            String message = handler.getValue("Message");
            String authToken = null;
            String authTokenId = null;
            // Only an exact, case-sensitive "SUCCESS" counts as success.
            boolean success = "SUCCESS".equals(handler.getValue("Status"));
            if (success) {
                if (message != null) {
                    // The Message holds the token and its id separated by '|', e.g. "abc|42" gives
                    // token "abc" and id "42"; a message without '|' gives one part, and no token
                    // is found.
                    String[] tokenAndId = message.split("\\|");
                    if (tokenAndId.length > 1) {
                        authToken = tokenAndId[0];
                        authTokenId = tokenAndId[1];
                    }
                }
                if (authToken == null) {
                    Log.e("TritonClient", "Message not in expected format while getting auth token: " + message);
                }
            } else {
                Log.e("TritonClient", "Did not receive SUCCESS while getting auth token: " + message);
            }
            tritonClient.continueToLoyaltySite(authToken, authTokenId);
        }

        @Override
        public void onLoadError(TritonClient.TritonXmlHandler handler) {
            tritonClient._loading.dismissAllowingStateLoss();
            // Both kinds of error are only logged, and the site still opens without sign-in.
            String error = handler._isSyncError
                    ? "Error getting auth token: " + handler.getErrorMessage()
                    : "IO or parse error while getting auth token.";
            Log.e("TritonClient", error);
            tritonClient.continueToLoyaltySite(null, null);
        }
    }

    /**
     * Handles the password-recovery answer, closing the loading dialog first in both cases.
     */
    static class SendPasswordHandler extends TritonClient.TritonLoadHandler {
        private final TritonClient tritonClient;

        SendPasswordHandler(TritonClient tritonClient, TritonClient.TritonXmlHandler handler) {
            super(handler);
            this.tritonClient = tritonClient;
        }

        @Override
        public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
            tritonClient._loading.dismissAllowingStateLoss();

            AlertDialogFragment.newInstance(R.string.triton_recover_sent_title, R.string.triton_recover_sent_message, false)
                    .show(tritonClient.activity.getSupportFragmentManager(), "alert");
        }

        @Override
        public void onLoadError(TritonClient.TritonXmlHandler handler) {
            tritonClient._loading.dismissAllowingStateLoss();
            // Uses the API's ErrorMessage for a sync error and the generic recovery-failed text
            // otherwise.
            String detail = handler._isSyncError
                    ? handler.getErrorMessage()
                    : tritonClient.activity.getString(R.string.triton_recover_failed);

            AlertDialogFragment.newInstance(
                    tritonClient.activity.getString(R.string.triton_recover_not_sent),
                    detail,
                    false
            ).show(tritonClient.activity.getSupportFragmentManager(), "alert");
        }
    }

    /**
     * Handles a credentials check; email and password are the values the user typed, kept for
     * storeLogin.
     */
    static class LoginHandler extends TritonClient.TritonLoadHandler {
        private final TritonClient tritonClient;
        private final String email;
        private final String password;

        LoginHandler(TritonClient tritonClient, TritonClient.TritonXmlHandler handler, String email, String password) {
            super(handler);
            this.tritonClient = tritonClient;
            this.email = email;
            this.password = password;
        }

        @Override
        public void onLoadComplete(TritonClient.TritonXmlHandler handler) {
            tritonClient._loading.dismissAllowingStateLoss();
            // The credentials answer uses "memberID" with a lowercase d, as listed in
            // VERIFY_CREDENTIALS_TAGS.
            String memberId = handler.getValue("memberID");
            TritonClient.storeLogin(tritonClient, memberId, email, password, false);
        }

        @Override
        public void onLoadError(TritonClient.TritonXmlHandler handler) {
            tritonClient._loading.dismissAllowingStateLoss();
            // A null title gives an alert with only the detail, which is the API's message or the
            // invalid-login text.
            String detail = handler._isSyncError
                    ? handler.getErrorMessage()
                    : tritonClient.activity.getString(R.string.triton_invalid_login);

            AlertDialogFragment.newInstance(null, detail, false)
                    .show(tritonClient.activity.getSupportFragmentManager(), "alert");
        }
    }

    /**
     * Receives the Facebook "me" profile and starts the social-account lookup with its id and
     * email.
     */
    static final class FacebookProfileCallback implements GraphRequest.Callback {
        private final TritonClient tritonClient;

        FacebookProfileCallback(TritonClient tritonClient) {
            this.tritonClient = tritonClient;
        }

        @Override
        public void onCompleted(GraphResponse response) {
            FacebookRequestError error = response.getError();
            ProgressDialogFragment loading = tritonClient._loading;
            FragmentActivity activity = tritonClient.activity;

            JSONObject data = response.getJSONObject();
            // The profile is used only when the body is JSON and Facebook reported no error;
            // anything else takes the failure branch.
            if (data != null && error == null) {
                String socialId = data.optString("id");
                String email = data.optString("email");
                // Without an email the lookup cannot be signed or sent, so the flow stops with an
                // alert.
                if (TextUtils.isEmpty(email)) {
                    if (loading.isAdded()) loading.dismissAllowingStateLoss();
                    Log.e("TritonClient", "Missing email property in Facebook data.");
                    AlertDialogFragment.newInstance(0, R.string.triton_facebook_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                } else {
                    final String siteId = tritonClient._siteId;
                    // The token covers siteId, the same 1 sent as socialProviderID, the social id
                    // and the raw email; the URL carries the email URL-encoded.
                    String token = TritonClient.getToken(tritonClient._secret, siteId + "1" + socialId + email);

                    StringBuilder sb = new StringBuilder();
                    sb.append("LookUpSocialAccount/?")
                            .append("siteID=").append(siteId)
                            .append("&socialProviderID=1")
                            .append("&socialID=").append(socialId)
                            .append("&email=").append(Uri.encode(email))
                            .append("&partnerName=").append(tritonClient._partnerName)
                            .append("&token=").append(token)
                            .append("&autoLink=false");
                    String url = sb.toString();
                    TritonClient.TritonXmlHandler handler = new TritonClient.TritonXmlHandler(TritonClient.LOOKUP_SOCIAL_TAGS);
                    if (!loading.isAdded()) {
                        loading.show(activity.getSupportFragmentManager(), "triton loading");
                    }
                    // FacebookLookupHandler receives the email and the whole profile, which
                    // facebookRegistration can later use to fill the sign-up screen.
                    tritonClient.call(url, handler, new FacebookLookupHandler(tritonClient, handler, email, data));
                }
            } else {
                // The loading dialog is dismissed without an isAdded check, unlike the
                // missing-email branch.
                Log.e("TritonClient", "Error getting user data from Facebook: " + (error == null ? "no error message" : error.getErrorMessage()));
                loading.dismissAllowingStateLoss();
                AlertDialogFragment.newInstance(0, R.string.triton_facebook_failed, false)
                        .show(activity.getSupportFragmentManager(), "alert");
            }
        }
    }
}
