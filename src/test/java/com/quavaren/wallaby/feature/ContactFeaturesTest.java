/*
 * Drives the side menu of a freshly launched MainActivity through AppRun and checks what each
 * contact entry does. Web links either load in the in-app WebLinkFragment or go out as a view
 * intent, call, text and email start their intents, and quit finishes the activity. A
 * StandInServer is started before each test and stopped after it, and its baseUrl is the host of
 * the pages the links open. When activity checking is on, an entry whose intent nothing can handle
 * shows a dialog instead, and dialogText reads that dialog.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.AppRun;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.WebLinkFragment;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Web links, call, SMS, email and quit from the side menu of the app as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ContactFeaturesTest {
    /**
     * Started in start and stopped in stopServer, so each test gets its own server.
     */
    StandInServer server;
    MainActivity activity;
    Application application;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        activity = AppRun.launch();
        application = activity.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The message, and the title when it has one, of the feature's dialog on screen. */
    String dialogText() {
        // Idling first lets the pending transaction that shows the dialog complete, so the lookup
        // by tag can find it.
        AppRun.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog feature");
        TextView title = dialog.requireDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.requireDialog().findViewById(android.R.id.message);
        // The dialog is dismissed before returning, so the next menu tap in the same test opens a
        // fresh one.
        dialog.dismiss();
        // With no title the result is the message alone; with the title +15555550100 and message M
        // it is "+15555550100: M".
        return (title.length() > 0 ? title.getText() + ": " : "") + message.getText();
    }

    @Test
    public void webLinkShowsItsPageInTheAppOrInTheBrowser() {
        // Website opens inside the app: the fullscreen content becomes a WebLinkFragment whose
        // WebView has loaded the page.
        AppRun.tapMenu(activity, "Website");
        WebLinkFragment page = (WebLinkFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.mainFullscreenContent);
        assertEquals(server.baseUrl() + "/site/about.html", shadowOf(page.binding.webLinkWebView).getLastLoadedUrl());

        // Listen Online leaves the app instead, handing its page to an ACTION_VIEW activity.
        AppRun.tapMenu(activity, "Listen Online");
        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(server.baseUrl() + "/site/listen.html"), browser.getData());
    }

    @Test
    public void callTextAndEmailStartTheirIntents() {
        AppRun.tapMenu(activity, "Call Us");
        Intent dial = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15555550100"), dial.getData());

        AppRun.tapMenu(activity, "Text the Studio");
        Intent sms = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:+15555550101"), sms.getData());
        // The text entry prefills the message body with "Request: ".
        assertEquals("Request: ", sms.getStringExtra("sms_body"));

        AppRun.tapMenu(activity, "Email Us");
        Intent chooser = shadowOf(application).getNextStartedActivity();
        // Email is wrapped in a chooser, and the actual ACTION_SENDTO intent is carried in its
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:studio@wava.example"), email.getData());
        assertEquals("Hello WAVA", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi!", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void quitEndsTheApp() {
        AppRun.tapMenu(activity, "Quit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnAppForThemLinkCallAndTextSayWhy() {
        // Robolectric now resolves each started intent against known activities, so with none to
        // handle them the starts below fail and the app shows its explanatory dialog.
        shadowOf(application).checkActivities(true);

        AppRun.tapMenu(activity, "Listen Online");
        assertEquals(activity.getString(R.string.feature_web_link_no_activity), dialogText());

        AppRun.tapMenu(activity, "Call Us");
        // The call dialog is titled with the number it could not dial, and so is the text dialog
        // below.
        assertEquals("+15555550100: " + activity.getString(R.string.feature_call_phone_number_no_dial), dialogText());

        AppRun.tapMenu(activity, "Text the Studio");
        assertEquals("+15555550101: " + activity.getString(R.string.feature_sms_phone_number_no_activity),
                dialogText());
    }
}
