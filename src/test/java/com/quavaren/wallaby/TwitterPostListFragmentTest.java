/*
 * Launches the app against a StandInServer and opens the Twitter feature, whose list is filled
 * from the server's twitter service. The first test reads the adapter count, the row texts and the
 * CustomUrlSpan links inside a status, then starts a post for the first handle and checks the data
 * of the started intent. The second test changes the server's apps entry before launch and expects
 * the list to stay empty. Each test launches its own activity, so any change to the server has to
 * come before AppRun.launch.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.widget.TextView;

import com.radio.station.WAVA.FM.R;
import com.talvetix.util.RichTextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The Twitter screen signs in with the config's api keys and shows the timeline and search of its handles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class TwitterPostListFragmentTest {
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void showsTimelineAndSearchWithTheirLinks() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Twitter");
        TwitterPostListFragment list = (TwitterPostListFragment) AppRun.waitForList(activity);
        List<String> texts = AppRun.texts(list.getView());

        // the handle's timeline without its reply, and the hashtag's search
        assertEquals(4, list._adapter.getCount());
        // containsAll passes whatever the order of the rows, so this checks only that the handle's
        // timeline and the hashtag search are both present.
        assertTrue(texts.containsAll(List.of("@wavafm", "@annlee", "Good morning, listeners!",
                "Morning drive with @wavafm, the best start #morningdrive")));
        assertTrue(!texts.contains("@annlee thanks for listening!"));

        // a link shows its display form; mentions, hashtags, links and media are tappable
        TextView status = list.getListView().getChildAt(0).findViewById(R.id.twitter_item_status);
        // The link inside the status is shown in its display form, without a scheme.
        assertEquals("Requests are open on the @nightshow until midnight #wavafm 127.0.0.1:8380/site/night.html",
                status.getText().toString());
        List<String> links = new ArrayList<>();
        // Collects the URL of every CustomUrlSpan in the status. The expected list pairs the
        // mention and the hashtag with server paths and the link with its short form.
        for (RichTextUtils.CustomUrlSpan span : ((Spanned) status.getText()).getSpans(0, status.length(),
                RichTextUtils.CustomUrlSpan.class)) {
            links.add(span.getURL());
        }
        assertEquals(List.of("http://127.0.0.1:8380/twitter/nightshow", "http://127.0.0.1:8380/twitter/hashtag/wavafm",
                "https://t.co/req1"), links);
        TextView media = list.getListView().getChildAt(1).findViewById(R.id.twitter_item_status);
        // The second row's status holds exactly one CustomUrlSpan, the media link.
        assertEquals(1, ((Spanned) media.getText()).getSpans(0, media.length(), RichTextUtils.CustomUrlSpan.class).length);

        // a post to the account mentions it once
        list.doPost(list._handleChoices[0]);
        // %40 is the URL encoding of "@", so the intent's text is the handle written once, with
        // its at sign.
        assertEquals("https://twitter.com/intent/tweet?text=%40wavafm",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedKeysShowEmptyList() {
        // Changes the server's entry under the app's key in its apps object before the app
        // launches and signs in, so the sign-in is refused and no post is loaded.
        server._twitterService._twitter.getAsJsonObject("apps").addProperty("wava-twitter-key", "another-secret");
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Twitter");
        TwitterPostListFragment list = (TwitterPostListFragment) AppRun.waitForList(activity);
        // the sign-in refused, nothing is shown (this screen has no empty text)
        assertEquals(0, list._adapter.getCount());
        assertEquals(List.of(), AppRun.texts(list.getView()));
    }
}
