/*
 * Runs the Gigya sign-in screens end to end in Robolectric against a local test server, all in one
 * test. It signs in, logs out, registers by email, registers through the Facebook page and
 * redirect, rejects a forged redirect, then sends a password reset. Each step checks the client's
 * state, the texts shown on the loyalty screen and what the server recorded. The shared server
 * field is set by the test and stopped after it.
 */
package com.quavaren.registration;

import static com.quavaren.registration.RegistrationRun.dialogAfter;
import static com.quavaren.registration.RegistrationRun.tap;
import static com.quavaren.registration.RegistrationRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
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

/** Sign-in with Gigya: login, registration, social registration through the provider's page, password reset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class GigyaLoyaltyTest {
    /**
     * Must be assigned by each test, since stopServer passes it to RegistrationRun.stop after
     * every test.
     */
    StandInServer server;

    @After
    public void stopServer() throws Exception {
        RegistrationRun.stop(server);
    }

    /**
     * The login view is read only after the tap on the email button, so each call returns the view
     * of the login fragment that tap opened.
     */
    static View openLogin(GigyaClient client) {
        tap(client._loyaltyFragment.getView(), R.id.gigyaLoyaltyLoginEmailButton);
        return client._loginFragment._view;
    }

    @Test
    public void logsInRegistersAndRegistersThroughFacebook() throws Exception {
        server = RegistrationRun.serverWith(ApiType.GIGYA, null);
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Sign In");
        GigyaClient client = (GigyaClient) activity._registrationClient;
        View loyalty = client._loyaltyFragment.getView();
        assertFalse(client.isLoggedIn());

        View login = openLogin(client);
        type(login, R.id.tritonLoginEmail, "dana@listener.example");
        type(login, R.id.tritonLoginPassword, "wava-rocks-1");
        tap(login, R.id.tritonLoginLoginButton);
        // Login goes through server requests, so the test waits for isLoggedIn instead of
        // asserting right after the tap.
        AppRun.waitFor(client::isLoggedIn);
        assertEquals("_gid_dana0001", client._uid);
        assertTrue(AppRun.texts(loyalty).contains("dana@listener.example"));
        tap(loyalty, R.id.gigyaLoyaltyLogOutButton);
        assertFalse(client.isLoggedIn());

        login = openLogin(client);
        tap(login, R.id.tritonLoginSignUpButton);
        type(login, R.id.gigyaSignupEmailEmail, "ali@listener.example");
        type(login, R.id.gigyaSignupEmailPassword, "morning-drive");
        type(login, R.id.gigyaSignupEmailConfirmPassword, "morning-drive");
        type(login, R.id.gigyaSignupEmailFirstName, "Ali");
        type(login, R.id.gigyaSignupEmailLastName, "Khan");
        type(login, R.id.gigyaSignupEmailZipCode, "20001");
        ((Button) login.findViewById(R.id.gigyaSignupEmailSetBirthdayButton)).setText("DOB: 1994-02-03");
        tap(login, R.id.gigyaSignupEmailSubmitButton);
        AppRun.waitFor(client::isLoggedIn);
        assertTrue(AppRun.texts(loyalty).contains("ali@listener.example"));
        // The account just registered is read at index 1, and its city is expected to be
        // Washington for zip 20001.
        JsonObject profile = server._gigyaService._accounts.get(1).getAsJsonObject("profile");
        assertEquals("Washington", profile.get("city").getAsString());
        assertEquals(2, profile.get("birthMonth").getAsInt());
        tap(loyalty, R.id.gigyaLoyaltyLogOutButton);

        tap(loyalty, R.id.gigyaLoyaltyLoginFacebookButton);
        // The Facebook button starts an activity whose data is the provider page link. The test
        // adds user=fb-77001 to it, browses it to get the app redirect, and delivers that redirect
        // to the activity.
        Intent page = shadowOf(activity).getNextStartedActivity();
        String redirect = RegistrationRun.browse(page.getData() + "&user=fb-77001");
        RegistrationRun.redirect(activity, redirect);
        // A first social sign-in needs registration, so the test waits until the social form is
        // filled with the provider's email.
        AppRun.waitFor(() -> client._loginFragment != null && client._loginFragment._socialEmail.length() > 0);
        View social = client._loginFragment._view;
        assertEquals("lee.fb@listener.example", client._loginFragment._socialEmail.getText().toString());
        type(social, R.id.gigyaSignupSocialZipCode, "22030");
        ((Button) social.findViewById(R.id.gigyaSignupSocialSetBirthdayButton)).setText("DOB: 1988-11-20");
        tap(social, R.id.gigyaSignupSocialSubmitButton);
        AppRun.waitFor(client::isLoggedIn);
        assertTrue(AppRun.texts(loyalty).contains("Lee Parker"));
        // After the Facebook registration the client records social type 1.
        assertEquals(1, client._socialType);
        tap(loyalty, R.id.gigyaLoyaltyLogOutButton);

        // a redirect whose UID Gigya didn't sign signs no one in; Gigya's own does
        assertEquals(activity.getString(R.string.aptivada_login_failed), dialogAfter(() ->
                RegistrationRun.redirect(activity, "wavafm://gigya/login?UID=_gid_dana0001")));
        // Once registered, the same Facebook user signs in from a redirect the server issued, with
        // no registration form this time.
        tap(loyalty, R.id.gigyaLoyaltyLoginFacebookButton);
        RegistrationRun.redirect(activity, RegistrationRun.browse(shadowOf(activity).getNextStartedActivity().getData() + "&user=fb-77001"));
        AppRun.waitFor(client::isLoggedIn);
        assertTrue(AppRun.texts(loyalty).contains("Lee Parker"));
        tap(loyalty, R.id.gigyaLoyaltyLogOutButton);

        login = openLogin(client);
        type(login, R.id.tritonLoginEmail, "ali@listener.example");
        tap(login, R.id.tritonLoginForgotPassword);
        // The dialog from the forgot-password tap sends the reset to the email typed in the login
        // field when its positive button is clicked.
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.triton_recover_sent_message),
                dialogAfter(() -> reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals(List.of("ali@listener.example"), server._gigyaService._resetsSent);

        // as on rotation: the new screen has no client for the recover-password dialog, so it closes it
        tap(login, R.id.tritonLoginForgotPassword);
        // The dialog is open when the activity is recreated; the new screen is expected to have
        // closed it.
        activity.recreate();
        AppRun.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
