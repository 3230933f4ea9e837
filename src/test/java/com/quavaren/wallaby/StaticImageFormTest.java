/*
 * Drives the app from its launch through three menu features, using a StandInServer that is
 * started before each test and stopped after it. showImage taps a menu entry, finds the static
 * image view in the content fragment and waits until a drawable is set, so both image cases tap a
 * loaded image. One tap starts a viewer activity for the image, and the other replaces the content
 * with a web link fragment. The form tests fill the EditTexts held in the fragment's _inputs list
 * and tap Send, then read either the started email intent or the refusal dialog and the field
 * errors.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInServer;

/** The static image and its viewer, and the form sent by email, from the app as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class StaticImageFormTest {
    StandInServer server;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        activity = AppRun.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    ImageView showImage(String feature) {
        AppRun.tapMenu(activity, feature);
        // The view is looked up in whichever fragment is the content after the tap, so this works
        // only once the tap has swapped the content to the static image feature.
        ImageView image = LaunchTest.content(activity).requireView().findViewById(R.id.staticImageImage);
        AppRun.waitFor(() -> image.getDrawable() != null);
        return image;
    }

    @Test
    public void staticImageShowsItsImageAndATapOpensTheViewerOrItsLink() {
        showImage("Station Photo").performClick();
        // Robolectric records the viewer's intent without starting it, so the test builds
        // FullscreenFragmentContainerActivity from that intent itself to see which fragment it
        // hosts.
        Intent viewer = shadowOf(activity.getApplication()).getNextStartedActivity();
        FullscreenFragmentContainerActivity viewerActivity =
                Robolectric.buildActivity(FullscreenFragmentContainerActivity.class, viewer).setup().get();
        Fragment shown = viewerActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(ImageViewerFragment.class, shown.getClass());
        // The image Uri is read back from the fragment's arguments under its key and must match
        // the server's station.png path.
        assertEquals(Uri.parse(server.baseUrl() + "/site/station.png"),
                shown.requireArguments().getParcelable("com.quavaren.wallaby.imageUri"));

        showImage("Station Map").performClick();
        // Lets the main looper run so the fragment change caused by the tap is committed before
        // the content is read.
        AppRun.idle();
        assertEquals(server.baseUrl() + "/site/map.html", ((WebLinkFragment) LaunchTest.content(activity))._url);
    }

    FormToEmailFragment showForm() {
        AppRun.tapMenu(activity, "Contact Form");
        return (FormToEmailFragment) LaunchTest.content(activity);
    }

    @Test
    public void formShowsItsItemsAndSendsTheAnswersByEmail() {
        FormToEmailFragment form = showForm();
        View view = form.requireView();
        // Expected order: the form's title, its description, one "Required" label for each of the
        // two required items, then the Subscribe question with its two choices, and the Send
        // button.
        assertEquals(List.of("Tell us", "We read every message.", "Required", "Required", "Subscribe?", "Yes", "No",
                "Send"), AppRun.texts(view));
        // Indexes 2 and 3 of _inputs hold the name and message fields, and the hints checked next
        // confirm which is which.
        EditText name = (EditText) form._inputs.get(2);
        EditText message = (EditText) form._inputs.get(3);
        assertEquals("Name", name.getHint().toString());
        assertEquals("Message", message.getHint().toString());

        name.setText("Ann");
        message.setText("Play more jazz");
        AppRun.tap(activity, view, "Send");

        // The started activity is a chooser, and the email intent itself travels inside it under
        // EXTRA_INTENT.
        Intent email = shadowOf(activity.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:studio@wava.example"), email.getData());
        assertArrayEquals(new String[]{"studio@wava.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Contact form", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The unanswered Subscribe choice adds no line to the body, so only Name and Message
        // appear, each as "label: answer", after the form title.
        assertEquals("Sent from the WAVA FM app\n\n\nTell us\nName: Ann\nMessage: Play more jazz",
                email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void formLeftWithARequiredItemEmptyIsRefused() {
        FormToEmailFragment form = showForm();
        EditText name = (EditText) form._inputs.get(2);
        EditText message = (EditText) form._inputs.get(3);
        name.setText("Ann");
        // The name and the Yes choice are filled and only the message is left empty, so the
        // refusal can come only from that one required field.
        AppRun.tap(activity, form.requireView(), "Yes");
        AppRun.tap(activity, form.requireView(), "Send");

        // A null next started activity shows that neither a chooser nor an email was started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        DialogFragment alert = (DialogFragment) form.getChildFragmentManager().findFragmentByTag("alert");
        assertEquals(activity.getString(R.string.feature_form_to_email_required_missing),
                ((TextView) alert.requireDialog().findViewById(android.R.id.message)).getText().toString());
        // The error is set on the empty field alone, and focus moves to that field.
        assertEquals(activity.getString(R.string.feature_form_to_email_required_error), message.getError());
        assertNull(name.getError());
        assertTrue(message.hasFocus());
    }
}
