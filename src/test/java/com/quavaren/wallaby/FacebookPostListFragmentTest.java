package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInServer;

/** The Facebook screen lists the page's posts from the graph stand-in, and shows a post with its comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class FacebookPostListFragmentTest {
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
    public void listsPostsAndShowsOneWithComments() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Facebook");
        FacebookPostListFragment list = (FacebookPostListFragment) AppRun.waitForList(activity);
        // Texts come in view-tree order, and index 1 is never checked. Only the page name and the
        // newest post's text, likes and shares are pinned to fixed places; the other posts only
        // need to appear somewhere.
        List<String> texts = AppRun.texts(list.getView());

        assertEquals(4, list._adapter.getCount());
        // newest first, the story (when there is one) as the title
        assertEquals(List.of("WAVA FM", "Tonight's Night Show takes your requests until midnight.", "12 people like this.",
                "3 shares"), List.of(texts.get(0), texts.get(2), texts.get(3), texts.get(4)));
        assertTrue(texts.containsAll(List.of("WAVA FM shared a link.", "Our winter schedule is out.", "Good morning, listeners!")));
        assertEquals(List.of("GET /wavafm", "GET /wavafm/posts"), server._facebookService._received);

        // Tapping the newest post's text replaces the main content with that post's screen, so the
        // comment authors and texts are read from the new fragment's view.
        AppRun.tap(activity, list.getView(), "Tonight's Night Show takes your requests until midnight.");
        Fragment post = LaunchTest.content(activity);
        List<String> shown = AppRun.texts(post.getView());
        assertEquals(FacebookPostFragment.class, post.getClass());
        assertTrue(shown.containsAll(List.of("Ann Lee", "Play some Motown please!", "Raj Patel", "Listening from the car.")));
    }

    @Test
    public void refusedTokenShowsEmptyList() {
        // This must happen before launch. The apps entry under that key now holds a different
        // token, so the token the app sends no longer matches and the feed comes back with no
        // posts.
        server._facebookService._graph.getAsJsonObject("apps").addProperty("4242000000000011", "another-token");
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Facebook");
        FacebookPostListFragment list = (FacebookPostListFragment) AppRun.waitForList(activity);
        assertEquals(0, list._adapter.getCount());
        assertTrue(AppRun.texts(list.getView()).contains(activity.getString(R.string.feature_feed_empty)));
    }
}
