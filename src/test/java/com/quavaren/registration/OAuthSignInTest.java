/*
 * Drives OAuth sign-in against a StandInServer whose config keeps only the OAuth api, following
 * the flow as a browser would. Each sign-in starts an activity for the server's page, and the test
 * fetches that URL with credentials appended; the redirect it answers with goes back to
 * MainActivity as a VIEW intent. The test then back-dates the stored token time to force a refresh
 * on the next launch. After that it signs out through the end-session page and signs a second user
 * in.
 */
package com.quavaren.registration;

import static com.quavaren.registration.RegistrationRun.browse;
import static com.quavaren.registration.RegistrationRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.api.ApiType;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Sign-in with OAuth: the sign-in page's code exchange, the refresh of a run-out sign-in, sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class OAuthSignInTest {
    StandInServer server;

    @After
    public void stopServer() throws Exception {
        RegistrationRun.stop(server);
    }

    /** Taps Log in and signs in on the server's page; gives where the page sent the browser back to. */
    static String signInPage(MainActivity activity, OAuthClient client, String credentials) throws Exception {
        tap(client._loyaltyFragment.getView(), R.id.button_oauth_loyalty_login);
        // The page opens as a new activity, picked up from the application's record of started
        // activities.
        Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
        return browse(page.getData() + credentials);
    }

    @Test
    public void signsInRefreshesAndSignsOut() throws Exception {
        server = RegistrationRun.serverWith(ApiType.OAUTH, null);
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Sign In");
        OAuthClient client = (OAuthClient) activity._registrationClient;
        View loyalty = client._loyaltyFragment.getView();
        assertEquals(View.VISIBLE, loyalty.findViewById(R.id.button_oauth_loyalty_login).getVisibility());

        String redirect = signInPage(activity, client, "&username=dana@listener.example&password=wava-rocks-1");
        RegistrationRun.redirect(activity, redirect);
        AppRun.waitFor(client::isLoggedIn);
        assertTrue(AppRun.texts(loyalty).contains("You are signed in to WAVA FM Insiders."));
        assertEquals(View.VISIBLE, loyalty.findViewById(R.id.button_oauth_loyalty_logout).getVisibility());
        // The server maps each access token it issued to its user, so this ties the client's token
        // to the first user.
        assertEquals("u-1001", server._oauthService._accessTokens.get(client._accessToken));

        // 31 days later the sign-in has run out: the next start renews it with the refresh token
        String firstToken = client._accessToken;
        // Writing with commit instead of apply stores the back-dated time before the next launch
        // reads the preferences.
        client._sharedPreferences.edit().putLong("token_time",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)).commit();
        MainActivity later = AppRun.launch();
        OAuthClient renewed = (OAuthClient) later._registrationClient;
        // A new token whose token time falls within the last minute (60000 ms) shows the refresh
        // happened; the old token alone would not satisfy this.
        AppRun.waitFor(() -> renewed._accessToken != null && !renewed._accessToken.equals(firstToken)
                && renewed._tokenTime > System.currentTimeMillis() - 60000);
        assertEquals("u-1001", server._oauthService._accessTokens.get(renewed._accessToken));
        // Only the renewed activity is closed; the rest of the test goes on with the first
        // activity and its client.
        later.finish();

        tap(loyalty, R.id.button_oauth_loyalty_logout);
        // Log-out clears the client at once; the end-session page is opened afterwards.
        assertFalse(client.isLoggedIn());
        Intent endSession = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Fetching the end-session URL gives back the app's signed-out link as the redirect.
        String signedOut = browse(endSession.getData().toString());
        assertEquals("wavafm://oauth/signed-out", signedOut);
        RegistrationRun.redirect(activity, signedOut);
        // The server records the user as signed out once the link reaches the app.
        assertEquals(List.of("u-1001"), server._oauthService._signedOut);
        assertEquals(View.VISIBLE, loyalty.findViewById(R.id.button_oauth_loyalty_login).getVisibility());

        redirect = signInPage(activity, client, "&username=sam@listener.example&password=night-owl-22");
        RegistrationRun.redirect(activity, redirect);
        AppRun.waitFor(client::isLoggedIn);
        assertEquals("u-1002", server._oauthService._accessTokens.get(client._accessToken));
        // The second sign-in gets a token of its own.
        assertNotEquals(firstToken, client._accessToken);
    }
}
