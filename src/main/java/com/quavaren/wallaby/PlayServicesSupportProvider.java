package com.quavaren.wallaby;

import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Interface for communications between support fragment and activity to using Google Play Services APIs.
 */
public interface PlayServicesSupportProvider {

    /**
     * Begins launching an intent surfaced from the provided {@link ResolvableApiException}.
     *
     * @param fragment    the fragment that is used to surface the resolution dialog
     * @param exception   the resolvable exception with pending resolution
     * @param requestCode the request code used to identify the resulting intent callback
     */
    void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode)
            throws IntentSender.SendIntentException;
}
