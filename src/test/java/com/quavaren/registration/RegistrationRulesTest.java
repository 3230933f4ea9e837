/*
 * Checks the rules the sign-in clients depend on. One test compares each client's request signing
 * and the OAuth helpers with fixed expected values. One starts the app with a wrong signing
 * secret, for Triton and then for Gigya, and expects refusals. One sets a play limit of two in the
 * Aptivada config and traces the guest prompts through sign-in and sign-out. The first test uses
 * no server, so the cleanup stops a server only when a test started one.
 */
package com.quavaren.registration;

import static com.quavaren.registration.RegistrationRun.dialogAfter;
import static com.quavaren.registration.RegistrationRun.tap;
import static com.quavaren.registration.RegistrationRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

import standin.StandInServer;

/** The rules the sign-in jobs rest on: the clients' request signing and the guest play limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class RegistrationRulesTest {
    StandInServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            RegistrationRun.stop(server);
        }
    }

    @Test
    public void clientsSignTheirRequests() {
        // The expected values are fixed, so any change in how the data and the secret are combined
        // fails here.
        assertEquals("MD5 of the data and the secret", "41d81a919bc70c90fa330baeab737da5",
                TritonClient.getToken("wava-triton-shared-secret", "4521wavafm"));

        // The TreeMap keeps the parameters in key order. The space, asterisk and tilde in the
        // password are characters that form encoding and URI percent-encoding treat differently,
        // so they pin down which encoder builds the base string.
        Map<String, String> params = new TreeMap<>(Map.of("apiKey", "3_wavafm_site", "loginID", "dana@listener.example",
                "password", "a b*~c", "timestamp", "1700000000", "nonce", "n1", "format", "json", "sig", "ignored"));
        assertEquals("HMAC-SHA1 of POST&url&params, RFC 3986 encoded", "PK80ZLLElz5mgS5dhZH1sChjdcY=",
                GigyaClient.getSignature("d2F2YS1naWd5YS1wYXJ0bmVyLXNlY3JldCE=", "POST",
                        "http://127.0.0.1:8380/gigya/accounts.login", params));

        // A fixed verifier checked against its known challenge.
        assertEquals("RFC 7636 appendix B", "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                OAuthClient.codeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        // The expected value has the HTTP Basic form: the scheme name followed by a base64 payload
        // built from the client id and secret.
        assertEquals("Basic d2F2YS1mbS1hcHA6d2F2YS1vYXV0aC1jbGllbnQtc2VjcmV0",
                OAuthService.Companion.buildClientAuth("wava-fm-app", "wava-oauth-client-secret"));
    }

    /**
     * Sets the secret of the config's first api; serverWith has already kept only the api of the
     * chosen type, so that is the one changed.
     */
    static void secret(JsonObject config, String secret) {
        config.getAsJsonArray("apis").get(0).getAsJsonObject().getAsJsonObject("settings").addProperty("secret", secret);
    }

    @Test
    public void callsSignedWithAWrongSecretAreRefused() throws Exception {
        server = RegistrationRun.serverWith(ApiType.TRITON, config -> secret(config, "not-the-secret"));
        MainActivity triton = AppRun.launch();
        // With the wrong secret, the Triton client's calls are refused and the activity ends up
        // with no registration client.
        AppRun.waitFor(() -> triton._registrationClient == null);
        triton.finish();
        // The first server is stopped before the next one starts, because both use the same
        // default port.
        RegistrationRun.stop(server);

        // The Gigya secret is given in base64, like the one in the signing check above.
        server = RegistrationRun.serverWith(ApiType.GIGYA, config -> secret(config, "bm12ULXnMG4wNCGsPNR="));
        MainActivity gigya = AppRun.launch();
        AppRun.tapMenu(gigya, "Sign In");
        GigyaClient client = (GigyaClient) gigya._registrationClient;
        tap(client._loyaltyFragment.getView(), R.id.gigyaLoyaltyLoginEmailButton);
        View login = client._loginFragment._view;
        type(login, R.id.tritonLoginEmail, "dana@listener.example");
        type(login, R.id.tritonLoginPassword, "wava-rocks-1");
        // The server's refusal reaches the user as a dialog that shows its message.
        assertEquals("bad signature", dialogAfter(() -> tap(login, R.id.tritonLoginLoginButton)));
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void guestsGetTheirPlaysThenThePromptLoginLiftsItLogoutBringsItBack() throws Exception {
        // Feature 21's settings get a stream limit of two plays; in the texts, [LEFT] is replaced
        // by the number of plays left.
        server = RegistrationRun.serverWith(ApiType.APTIVADA, config -> RegistrationRun.featureSettings(config, 21)
                .add("stream_limit", JsonParser.parseString("{\"max_count\": 2, \"first_text\": \"[LEFT] free plays left\","
                        + " \"middle_text\": \"[LEFT] left\", \"middle_skip\": \"Later\", \"last_text\": \"Sign up to keep"
                        + " listening\", \"last_sign_up\": \"Sign up\", \"last_no\": \"No thanks\"}")));
        MainActivity activity = AppRun.launch();
        RegistrationClient client = activity.getRegistrationClient();

        // Play one leaves 2 − 1 = 1. Play two leaves 0 and is shown with its Later choice. Both
        // plays are still allowed.
        assertEquals(new PlayLimitPrompt("1 free plays left", "", "", true), client.checkAndIncrementPlay(false));
        assertEquals(new PlayLimitPrompt("0 left", "", "Later", true), client.checkAndIncrementPlay(false));
        PlayLimitPrompt refused = new PlayLimitPrompt("Sign up to keep listening", "Sign up", "No thanks", false);
        // Past the limit, the play is refused and the prompt offers the sign-up choices.
        assertEquals(refused, client.checkAndIncrementPlay(false));
        assertEquals("refused plays aren't counted", refused, client.checkAndIncrementPlay(false));
        assertNull("podcasts aren't limited", client.checkAndIncrementPlay(true));

        AppRun.tapMenu(activity, "Sign In");
        tap(((AptivadaClient) client).loyaltyFragment.getView(), R.id.auth0LoyaltyLoginEmailButton);
        View login = ((AptivadaClient) client).loginFragment.view;
        type(login, R.id.tritonLoginEmail, "dana@listener.example");
        type(login, R.id.tritonLoginPassword, "wava-rocks-1");
        tap(login, R.id.tritonLoginLoginButton);
        AppRun.waitFor(client::isLoggedIn);
        // A signed-in user is not limited.
        assertNull(client.checkAndIncrementPlay(false));

        tap(((AptivadaClient) client).loyaltyFragment.getView(), R.id.auth0LoyaltyLogOutButton);
        // After log-out, the count starts again from the first play.
        assertEquals(new PlayLimitPrompt("1 free plays left", "", "", true), client.checkAndIncrementPlay(false));
    }
}
