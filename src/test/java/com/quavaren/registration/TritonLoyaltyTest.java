/*
 * Drives the app's loyalty sign-in screens under Robolectric against a StandInServer that each
 * test starts and stopServer stops afterwards. Tests launch MainActivity, wait for the
 * TritonClient's site name and open Sign In from the menu, then tap and type into the views that
 * the client's fragments hold. They check the client's state (isLoggedIn, _memberId,
 * _isFromFacebook), the loyalty view's texts and button visibility, and what the server recorded.
 * openLogin needs a MainActivity on which launch has already opened Sign In, because it taps a
 * button in the client's loyalty fragment view. The Facebook path starts by handing a JSON profile
 * straight to the client's FacebookProfileCallback.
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
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.WebLinkFragment;
import com.quavaren.wallaby.api.ApiType;
import com.radio.station.WAVA.FM.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandInServer;

/** Sign-in with Triton Loyalty: sign-in, the loyalty screen and clubhouse, sign-up, Facebook sign-up, password mail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class TritonLoyaltyTest {
    /**
     * Each test assigns this, and stopServer hands it to RegistrationRun.stop after the test;
     * JUnit builds a new instance for every test, so no server carries over from one test to the
     * next.
     */
    StandInServer server;

    @After
    public void stopServer() throws Exception {
        RegistrationRun.stop(server);
    }

    static MainActivity launch() {
        MainActivity activity = AppRun.launch();
        // Holds back the menu tap until the registration client has its site name set.
        AppRun.waitFor(() -> ((TritonClient) activity.getRegistrationClient())._siteName != null);
        AppRun.tapMenu(activity, "Sign In");
        return activity;
    }

    static View openLogin(MainActivity activity, TritonClient client) {
        // The login fragment's _view is read after the tap, so a second call returns the view of
        // whatever login fragment the client holds at that point.
        tap(client._loyaltyFragment.getView(), R.id.tritonLoyaltyLoginEmailButton);
        return client._loginFragment._view;
    }

    @Test
    public void signsInOpensClubhouseSignsOutAndSignsUp() throws Exception {
        server = RegistrationRun.serverWith(ApiType.TRITON, null);
        MainActivity activity = launch();
        TritonClient client = (TritonClient) activity._registrationClient;
        View loyalty = client._loyaltyFragment.getView();
        // The loyalty view's first text is the program's title, and it shows before anyone signs
        // in.
        assertEquals("WAVA FM Insiders", AppRun.texts(loyalty).get(0));
        assertFalse(client.isLoggedIn());

        View login = openLogin(activity, client);
        type(login, R.id.tritonLoginEmail, "dana@listener.example");
        type(login, R.id.tritonLoginPassword, "wava-rocks-1");
        tap(login, R.id.tritonLoginLoginButton);
        // Sign-in finishes after the tap returns, so the test waits on isLoggedIn before it reads
        // the member id and looks for the email on the loyalty view.
        AppRun.waitFor(client::isLoggedIn);
        assertEquals("1001", client._memberId);
        assertTrue(AppRun.texts(loyalty).contains("dana@listener.example"));
        assertEquals(View.VISIBLE, loyalty.findViewById(R.id.tritonLoyaltyLogOutButton).getVisibility());

        // The link button starts an activity whose fragment arguments carry the clubhouse URL.
        // RegistrationRun.browse fetches that page, and the page names the signed-in member.
        tap(loyalty, R.id.tritonLoyaltyLinkButton);
        AppRun.waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        String clubhouse = started.getBundleExtra("com.quavaren.wallaby.fragmentArgs").getString(WebLinkFragment.ARG_URL);
        assertTrue(RegistrationRun.browse(clubhouse).contains("Signed in as dana@listener.example"));

        // Sign-out is checked right after the tap with no wait, so it takes effect at once and the
        // email login button shows again.
        tap(loyalty, R.id.tritonLoyaltyLogOutButton);
        assertFalse(client.isLoggedIn());
        assertEquals(View.VISIBLE, loyalty.findViewById(R.id.tritonLoyaltyLoginEmailButton).getVisibility());

        login = openLogin(activity, client);
        // The sign-up button brings up the email sign-up fields, and the test fills them through
        // the same login view.
        tap(login, R.id.tritonLoginSignUpButton);
        type(login, R.id.tritonSignupEmailEmail, "ali@listener.example");
        type(login, R.id.tritonSignupEmailPassword, "morning-drive");
        type(login, R.id.tritonSignupEmailConfirmPassword, "morning-drive");
        type(login, R.id.tritonSignupEmailZipCode, "22201");
        ((android.widget.Button) login.findViewById(R.id.tritonSignupEmailSetBirthdayButton)).setText("DOB: 1994-02-03");
        tap(login, R.id.tritonSignupEmailSubmitButton);
        AppRun.waitFor(client::isLoggedIn);
        // The new member is the third entry in the server's _members (index 2), which stores the
        // birth date without the "DOB: " prefix.
        assertEquals("1003", client._memberId);
        assertTrue(AppRun.texts(loyalty).contains("ali@listener.example"));
        assertEquals("1994-02-03", server._tritonService._members.get(2).get("birth_date").getAsString());
    }

    @Test
    public void recoverPasswordDialogClosesWhenTheScreenIsRecreated() throws Exception {
        server = RegistrationRun.serverWith(ApiType.TRITON, null);
        MainActivity activity = launch();
        TritonClient client = (TritonClient) activity._registrationClient;
        // Opens the recover-password dialog from a fresh login view before the activity is
        // recreated.
        tap(openLogin(activity, client), R.id.tritonLoginForgotPassword);
        // as on rotation: the new screen has no client for the dialog, so it closes it
        activity.recreate();
        AppRun.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Facebook's answer to the profile request ("me"), which the app can't ask Facebook for here. */
    static void facebookProfile(TritonClient client, String json) throws Exception {
        // Wraps the JSON in a GraphResponse with an empty GraphRequest and no connection, and
        // calls the client's callback directly.
        new TritonClient.FacebookProfileCallback(client).onCompleted(new GraphResponse(new GraphRequest(), null, json, new JSONObject(json)));
    }

    @Test
    public void passwordIsMailedAndFacebookSignsUpWithGeocodedZip() throws Exception {
        server = RegistrationRun.serverWith(ApiType.TRITON, null);
        MainActivity activity = launch();
        TritonClient client = (TritonClient) activity._registrationClient;
        View loyalty = client._loyaltyFragment.getView();

        View login = openLogin(activity, client);
        type(login, R.id.tritonLoginEmail, "dana@listener.example");
        tap(login, R.id.tritonLoginForgotPassword);
        // The latest dialog is the recover one; its custom view's first child is the address
        // field, filled in from the email typed on the login view.
        AlertDialog recover = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = (EditText) ((ViewGroup) recover.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("dana@listener.example", address.getText().toString());
        // dialogAfter clicks the positive button and returns the message of the dialog shown next.
        // The server then lists the address exactly once.
        assertEquals(activity.getString(R.string.triton_recover_sent_message),
                dialogAfter(() -> recover.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals(List.of("dana@listener.example"), server._tritonService._passwordsSent);
        // Closes the login screen before the Facebook step, which is why the wait below allows
        // _loginFragment to be null until the profile opens sign-up.
        client.closeLogin();

        // The profile gives a location name but no zip code, and its birthday is in MM/dd/yyyy
        // form. Sign-up shows the zip as 22201 and the birthday as "DOB: 1992-07-15".
        facebookProfile(client, "{\"id\": \"10150009\", \"email\": \"jo.fb@listener.example\", \"gender\": \"male\","
                + " \"birthday\": \"07/15/1992\", \"location\": {\"name\": \"Arlington, Virginia\"}}");
        // The zip code arrives after the callback returns, so the test waits until the field has
        // text.
        AppRun.waitFor(() -> client._loginFragment != null && client._loginFragment._facebookZipcode.length() > 0);
        View signup = client._loginFragment._view;
        assertEquals("22201", client._loginFragment._facebookZipcode.getText().toString());
        assertEquals("DOB: 1992-07-15", client._loginFragment._facebookSetBirthdayButton.getText().toString());
        tap(signup, R.id.tritonSignupFacebookSubmitButton);
        AppRun.waitFor(client::isLoggedIn);
        // The member that the Facebook form creates is again index 2 on the server, and it stores
        // the profile's id as facebook_id.
        assertTrue(client._isFromFacebook);
        assertTrue(AppRun.texts(loyalty).contains("jo.fb@listener.example"));
        assertEquals("10150009", server._tritonService._members.get(2).get("facebook_id").getAsString());
    }
}
