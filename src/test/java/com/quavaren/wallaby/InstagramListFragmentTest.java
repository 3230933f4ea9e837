package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The Instagram screen lists the media of its users and tags, and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class InstagramListFragmentTest {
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
    public void listsMediaAndOpensOne() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Instagram");
        InstagramListFragment list = (InstagramListFragment) AppRun.waitForList(activity);
        List<String> texts = AppRun.texts(list.getView());

        // the user's media and the tag's, newest first
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list._adapter.getCount(); i++) {
            // The adapter is read directly, not the views, so items scrolled off screen still
            // count and their order is exact.
            captions.add(list._adapter.getItem(i)._caption);
        }
        assertEquals(List.of("Night Show in the studio #nightshow", "See you at the fair #wavaevents",
                "New microphones arrived", "Thanks for coming out"), captions);
        assertTrue(texts.containsAll(List.of("wavafm", "wavafm_events", "See you at the fair #wavaevents")));

        // Tapping a caption starts a VIEW intent for that post's public link rather than opening
        // an in-app screen.
        AppRun.tap(activity, list.getView(), "See you at the fair #wavaevents");
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.instagram.com/p/WAVA3/", opened.getDataString());
    }

    @Test
    public void refusedTokenShowsEmptyList() {
        server._instagramService._instagram.getAsJsonArray("tokens").remove(0);
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Instagram");
        InstagramListFragment list = (InstagramListFragment) AppRun.waitForList(activity);
        assertEquals(0, list._adapter.getCount());
        assertTrue(AppRun.texts(list.getView()).contains(activity.getString(R.string.feature_feed_empty)));
    }
}
