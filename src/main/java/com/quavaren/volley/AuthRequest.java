/*
 * Builds authenticated GET requests for the wallaby server on top of Volley. Subclasses supply the
 * parsing, while this class adds identity headers and an HMAC signature each time getHeaders is
 * called, and hands parsed results to the listener. AuthInfo carries the key, the secret and the
 * app and library identity that feed both the headers and the signature. The signed message holds
 * the method, the exact URL from getUrl and the timestamp that is also sent as a header.
 */
package com.quavaren.volley;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A GET request to the wallaby server that signs itself with its {@link AuthInfo}. Headers: X-Wallaby-Key,
 * X-Wallaby-Installation-Id, X-Wallaby-App-Name, X-Wallaby-App-Version, X-Wallaby-Library-Name, X-Wallaby-Library-Version
 * (values percent-encoded UTF-8), X-Wallaby-Timestamp (Unix seconds) and X-Wallaby-Signature: the lowercase hex
 * HMAC-SHA256, keyed with the UTF-8 secret, of "GET\n" + the full URL + "\n" + the timestamp.
 */
public abstract class AuthRequest<T> extends Request<T> {

    private static final String TAG = "AuthRequest";

    /**
     * Immutable bundle; _secret must be non-null because sign calls getBytes on it, while null
     * header values are sent as empty strings.
     */
    public static class AuthInfo {
        public final String _key;
        public final String _secret;
        public final String _installationId;
        public final String _appName;
        public final String _appVersion;
        public final String _libraryName;
        public final String _libraryVersion;

        public AuthInfo(String key, String secret, String installationId, String appName, String appVersion,
                        String libraryName, String libraryVersion) {
            _key = key;
            _secret = secret;
            _installationId = installationId;
            _appName = appName;
            _appVersion = appVersion;
            _libraryName = libraryName;
            _libraryVersion = libraryVersion;
        }
    }

    public final AuthInfo _authInfo;
    public final Response.Listener<T> _listener;
    /**
     * Set by Volley when the request is added to a queue.
     */
    public RequestQueue _requestQueue;

    public AuthRequest(AuthInfo authInfo, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        _authInfo = authInfo;
        _listener = listener;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied because the base class may return a map that can't be modified.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        // Whole seconds: 12345678 ms becomes "12345". The same string goes into the header and
        // into the signed message, so the two always match.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // Percent-encoding keeps spaces and non-ASCII text legal in a header, e.g. "My App" is
        // sent as "My%20App".
        headers.put("X-Wallaby-Key", encode(_authInfo._key));
        headers.put("X-Wallaby-Installation-Id", encode(_authInfo._installationId));
        headers.put("X-Wallaby-App-Name", encode(_authInfo._appName));
        headers.put("X-Wallaby-App-Version", encode(_authInfo._appVersion));
        headers.put("X-Wallaby-Library-Name", encode(_authInfo._libraryName));
        headers.put("X-Wallaby-Library-Version", encode(_authInfo._libraryVersion));
        headers.put("X-Wallaby-Timestamp", timestamp);
        // Recomputed on every getHeaders call; the OkHttp stack in QuavaRenVolley calls it once
        // per attempt, so a retry carries a fresh timestamp and signature.
        headers.put("X-Wallaby-Signature", sign("GET\n" + getUrl() + "\n" + timestamp));
        return headers;
    }

    private static String encode(String value) {
        // Null becomes an empty header value rather than the text "null".
        return value == null ? "" : Uri.encode(value);
    }

    /** Lowercase hex HMAC-SHA256 of the message, keyed with the secret. */
    public final String sign(String message) throws AuthFailureError {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A new Mac for each call, so requests signed at the same time share no state.
            mac.init(new SecretKeySpec(_authInfo._secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes exactly two hex digits, high nibble first: 0x0A gives "0a" and
                // -1 (0xFF) gives "ff", so the 32-byte digest always yields 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to sign request: " + e.getMessage(), e);
            // Thrown as AuthFailureError so Volley reports it as this request's error.
            throw new AuthFailureError("Unable to sign request", e);
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener, the parsed result is dropped.
        if (_listener != null) {
            _listener.onResponse(response);
        }
    }
}
