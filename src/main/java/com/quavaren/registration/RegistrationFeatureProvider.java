/*
 * Host callbacks for login, session and user-level events, plus a Volley request queue and web
 * page display.
 */
package com.quavaren.registration;

import com.android.volley.RequestQueue;

public interface RegistrationFeatureProvider {

    void loginStarted();

    void onSessionStarted(boolean loggedIn);

    void onSessionError(String error);

    void loginFinished();
    void onUserLevelChanged();
    RequestQueue getRequestQueue();

    void showWebsite(int foreground, int background, String url);
}
