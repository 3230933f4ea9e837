/*
 * Drives Aptivada sign-in end to end through the app's screens, against a StandInServer whose
 * config keeps only the Aptivada api. One test signs a user in and out, signs up a second user and
 * asks for a password reset, checking both the client's state and what the server recorded.
 * RegistrationRun supplies the server and the tap and type helpers, and each tap idles the app.
 * Its stop call deletes the server's copy of the data after the test.
 */
package com.quavaren.registration;

import static com.quavaren.registration.RegistrationRun.dialogAfter;
import static com.quavaren.registration.RegistrationRun.tap;
import static com.quavaren.registration.RegistrationRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.api.ApiType;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandInServer;

/** Sign-in with Aptivada: sign-in (token), sign-up with the station's attribute, password reset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class AptivadaLoyaltyTest {
    StandInServer server;

    @After
    public void stopServer() throws Exception {
        RegistrationRun.stop(server);
    }

    /**
     * Opens the e-mail login form from the loyalty screen and returns its view. Callers reopen it
     * after each log-out, because the client's loginFragment is cleared once a sign-in completes.
     */
    static View openLogin(AptivadaClient client) {
        tap(client.loyaltyFragment.getView(), R.id.auth0LoyaltyLoginEmailButton);
        return client.loginFragment.view;
    }

    @Test
    public void signsInSignsUpAndResetsPassword() throws Exception {
        server = RegistrationRun.serverWith(ApiType.APTIVADA, null);
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Sign In");
        AptivadaClient client = (AptivadaClient) activity._registrationClient;
        View loyalty = client.loyaltyFragment.getView();
        assertFalse(client.isLoggedIn());

        View login = openLogin(client);
        type(login, R.id.tritonLoginEmail, "dana@listener.example");
        type(login, R.id.tritonLoginPassword, "wava-rocks-1");
        tap(login, R.id.tritonLoginLoginButton);
        // Waiting for loginFragment to be null as well makes sure the login form has closed, not
        // only that the sign-in went through.
        AppRun.waitFor(() -> client.isLoggedIn() && client.loginFragment == null);
        assertEquals("50001", client.id);
        assertTrue(AppRun.texts(loyalty).contains("dana@listener.example"));
        // The station attribute reaches the server some time after sign-in, so the test waits
        // before reading it.
        AppRun.waitFor(() -> server._aptivadaService._users.get(0).has("attributes"));
        assertEquals("{\"station\":\"WAVA\"}", server._aptivadaService._users.get(0).get("attributes").toString());
        tap(loyalty, R.id.auth0LoyaltyLogOutButton);
        assertFalse(client.isLoggedIn());

        login = openLogin(client);
        tap(login, R.id.tritonLoginSignUpButton);
        type(login, R.id.tritonSignupEmailEmail, "ali@listener.example");
        type(login, R.id.tritonSignupEmailPassword, "morning-drive");
        type(login, R.id.tritonSignupEmailConfirmPassword, "morning-drive");
        type(login, R.id.aptivadaSignupFirstName, "Ali");
        type(login, R.id.aptivadaSignupLastName, "Khan");
        type(login, R.id.tritonSignupEmailZipCode, "20001");
        ((Button) login.findViewById(R.id.tritonSignupEmailSetBirthdayButton)).setText("DOB: 1994-02-03");
        tap(login, R.id.tritonSignupEmailSubmitButton);
        AppRun.waitFor(() -> client.isLoggedIn() && client.loginFragment == null);
        assertEquals("50002", client.id);
        // The client's id can be recovered from its access token.
        assertEquals(AptivadaClient.idFromAccessToken(client.accessToken), client.id);
        assertTrue(AppRun.texts(loyalty).contains("ali@listener.example"));
        assertEquals("WAVA", server._aptivadaService._users.get(1).getAsJsonObject("attributes").get("station").getAsString());
        tap(loyalty, R.id.auth0LoyaltyLogOutButton);

        login = openLogin(client);
        type(login, R.id.tritonLoginEmail, "ali@listener.example");
        // The server records the e-mail typed in the login field for the reset; nothing is typed
        // in the reset dialog itself.
        tap(login, R.id.tritonLoginForgotPassword);
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.triton_recover_sent_message),
                dialogAfter(() -> reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals(List.of("ali@listener.example"), server._aptivadaService._resetsSent);
    }
}
