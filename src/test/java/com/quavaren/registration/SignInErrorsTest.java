/*
 * Checks, for four sign-in providers, that bad input on the login and sign-up screens ends in an
 * error dialog and leaves nobody signed in. Each test starts a StandInServer set to one ApiType,
 * opens the Sign In screen, casts the app's registration client to that provider's class and
 * drives its login view with type, tap and dialogAfter. Expected texts read with getString are the
 * app's own resources. Plain string literals are the server's answers passed on to the dialog. The
 * OAuth test instead reads the login page the app opens and feeds the redirect back through
 * onNewIntent.
 */
package com.quavaren.registration;

import static com.quavaren.registration.RegistrationRun.browse;
import static com.quavaren.registration.RegistrationRun.dialogAfter;
import static com.quavaren.registration.RegistrationRun.tap;
import static com.quavaren.registration.RegistrationRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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

import standin.StandInServer;

/** Wrong passwords, empty and malformed fields with each provider show the code's messages (or the server's). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SignInErrorsTest {
    /**
     * Set by each test before anything else, so that stopServer can shut it down.
     */
    StandInServer server;

    @After
    public void stopServer() throws Exception {
        // Runs after every test, passing or failing, so each test begins with a server of its own
        // ApiType.
        RegistrationRun.stop(server);
    }

    /**
     * The registration client the tests read from the activity is chosen by the server's config,
     * so each test's cast relies on the ApiType it passed to serverWith.
     */
    static MainActivity signInScreen() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Sign In");
        return activity;
    }

    /** Types the email and password on the login screen and taps Log in; gives the dialog's message. */
    static String logIn(View login, String email, String password) {
        // Both fields are typed on every call, so each attempt replaces whatever the previous
        // attempt left in them.
        type(login, R.id.tritonLoginEmail, email);
        type(login, R.id.tritonLoginPassword, password);
        // dialogAfter runs the tap and returns the message of the dialog it brings up. The checks
        // in the app or the server's refusal both end in a dialog.
        return dialogAfter(() -> tap(login, R.id.tritonLoginLoginButton));
    }

    @Test
    public void triton() throws Exception {
        server = RegistrationRun.serverWith(ApiType.TRITON, null);
        MainActivity activity = signInScreen();
        TritonClient client = (TritonClient) activity._registrationClient;
        // The login view only exists once the email button on the loyalty screen has been tapped.
        tap(client._loyaltyFragment.getView(), R.id.tritonLoyaltyLoginEmailButton);
        View login = client._loginFragment._view;
        // The email is checked before the password: with both fields empty, the invalid-email
        // message comes rather than the no-password one.
        assertEquals(activity.getString(R.string.triton_login_invalid_email), logIn(login, "", ""));
        assertEquals(activity.getString(R.string.triton_login_no_password), logIn(login, "dana@listener.example", ""));
        // A well-formed address with a wrong password reaches the server, and its refusal text is
        // shown unchanged.
        assertEquals("Invalid username or password.", logIn(login, "dana@listener.example", "wava-rocks-2"));
        tap(login, R.id.tritonLoginSignUpButton);
        type(login, R.id.tritonSignupEmailEmail, "ali@listener.example");
        type(login, R.id.tritonSignupEmailPassword, "morning-drive");
        type(login, R.id.tritonSignupEmailConfirmPassword, "morning-drive");
        // A four-digit zip must be refused in the app with the invalid-zipcode message, before any
        // member is created.
        type(login, R.id.tritonSignupEmailZipCode, "2203");
        assertEquals(activity.getString(R.string.triton_signup_invalid_zipcode),
                dialogAfter(() -> tap(login, R.id.tritonSignupEmailSubmitButton)));
        // None of the failed attempts may leave a session behind.
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void gigya() throws Exception {
        server = RegistrationRun.serverWith(ApiType.GIGYA, null);
        MainActivity activity = signInScreen();
        GigyaClient client = (GigyaClient) activity._registrationClient;
        tap(client._loyaltyFragment.getView(), R.id.gigyaLoyaltyLoginEmailButton);
        View login = client._loginFragment._view;
        // Gigya reuses the Triton no-password resource. The empty-email case is not exercised for
        // this provider.
        assertEquals(activity.getString(R.string.triton_login_no_password), logIn(login, "dana@listener.example", ""));
        // The server's own wording for Gigya differs from Triton's and is passed on unchanged.
        assertEquals("invalid loginID or password", logIn(login, "dana@listener.example", "wava-rocks-2"));
        tap(login, R.id.tritonLoginSignUpButton);
        type(login, R.id.gigyaSignupEmailEmail, "dana@listener.example");
        type(login, R.id.gigyaSignupEmailPassword, "morning-drive");
        type(login, R.id.gigyaSignupEmailConfirmPassword, "morning-drive");
        // With only email and passwords filled in, the missing name is reported first, before zip
        // or birthday are looked at.
        assertEquals(activity.getString(R.string.gigya_signup_no_name),
                dialogAfter(() -> tap(login, R.id.gigyaSignupEmailSubmitButton)));
        type(login, R.id.gigyaSignupEmailFirstName, "Dana");
        type(login, R.id.gigyaSignupEmailLastName, "Reyes");
        type(login, R.id.gigyaSignupEmailZipCode, "99999");
        ((android.widget.Button) login.findViewById(R.id.gigyaSignupEmailSetBirthdayButton)).setText("DOB: 1990-04-12");
        // Zip 99999 has five digits but cannot be geocoded, and that gives the same
        // invalid-zipcode message as the malformed Triton zip.
        assertEquals("a zip the geocoder doesn't know", activity.getString(R.string.triton_signup_invalid_zipcode),
                dialogAfter(() -> tap(login, R.id.gigyaSignupEmailSubmitButton)));
        type(login, R.id.gigyaSignupEmailZipCode, "22030");
        // Once every field passes, the address used for the login attempts above reaches the
        // server, and its "already exists" answer is shown.
        assertEquals("email already exists", dialogAfter(() -> tap(login, R.id.gigyaSignupEmailSubmitButton)));
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void aptivada() throws Exception {
        server = RegistrationRun.serverWith(ApiType.APTIVADA, null);
        MainActivity activity = signInScreen();
        AptivadaClient client = (AptivadaClient) activity._registrationClient;
        // The Aptivada client names its fragment fields without underscores, unlike the other
        // clients.
        tap(client.loyaltyFragment.getView(), R.id.auth0LoyaltyLoginEmailButton);
        View login = client.loginFragment.view;
        // "dana@" has no domain, so it fails the email check even though a password is given.
        assertEquals(activity.getString(R.string.triton_login_invalid_email), logIn(login, "dana@", "wava-rocks-1"));
        assertEquals(activity.getString(R.string.triton_login_no_password), logIn(login, "dana@listener.example", ""));
        assertEquals("The email or password is incorrect.", logIn(login, "dana@listener.example", "wava-rocks-2"));
        tap(login, R.id.tritonLoginSignUpButton);
        type(login, R.id.tritonSignupEmailEmail, "ali@listener.example");
        type(login, R.id.tritonSignupEmailPassword, "morning-drive");
        // Confirmation differs from the password by its last character only, which is enough for
        // the not-equal message.
        type(login, R.id.tritonSignupEmailConfirmPassword, "morning-driv");
        assertEquals(activity.getString(R.string.triton_signup_passwords_not_equal),
                dialogAfter(() -> tap(login, R.id.tritonSignupEmailSubmitButton)));
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void oauth() throws Exception {
        server = RegistrationRun.serverWith(ApiType.OAUTH, null);
        MainActivity activity = signInScreen();
        OAuthClient client = (OAuthClient) activity._registrationClient;
        tap(client._loyaltyFragment.getView(), R.id.button_oauth_loyalty_login);
        // Tapping login starts an external activity with the provider's login page.
        // getNextStartedActivity takes that intent off the queue, and its data is the page's
        // address.
        String page = shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
        // The form is submitted by appending username and password to the page's query. An empty
        // password gets the page's own prompt, not an app dialog.
        assertTrue(browse(page + "&username=dana@listener.example&password=").contains("Enter your username and password."));
        assertTrue(browse(page + "&username=dana@listener.example&password=wava-rocks-2").contains("Wrong username or password."));

        // A redirect whose code the server didn't give: the exchange is refused
        String redirect = browse(page + "&username=dana@listener.example&password=wava-rocks-1");
        // Only the first code parameter is swapped, so the rest of the redirect stays as the
        // server wrote it.
        String forged = redirect.replaceFirst("code=[^&]+", "code=forged");
        // Delivering the redirect as a VIEW intent makes the app exchange the code. The server
        // refuses it, and the app shows its generic login-failed message.
        assertEquals(activity.getString(R.string.aptivada_login_failed),
                dialogAfter(() -> activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(forged)))));
        assertFalse(client.isLoggedIn());
    }
}
