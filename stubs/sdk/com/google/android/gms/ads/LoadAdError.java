// Stand-in for the Google Mobile Ads SDK's LoadAdError (play-services-ads, not served by any registry here): why an ad failed to load.
package com.google.android.gms.ads;

public final class LoadAdError {
    public final int _code;
    public final String _message;

    public LoadAdError(int code, String message) {
        _code = code;
        _message = message;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }
}
