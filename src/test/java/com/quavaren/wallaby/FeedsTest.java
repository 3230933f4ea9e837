package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.RssFeed;
import com.radio.station.WAVA.FM.R;
import com.talvetix.activity.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

/** The feed screens, from the app's start, on the feed, geocoder and weather stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FeedsTest {
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        // a new process: the app's in-memory caches start empty
        RssFeed.__cache.evictAll();
        LocationDirectory.__cache.evictAll();
        // Favourite managers are kept per key across calls, so clearing them here stops one test's
        // favourites from showing in the next.
        FavoriteManager.__instances.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Fragment content(MainActivity activity) {
        // Each screen the menu opens replaces the fragment in this container, so this returns
        // whatever screen is current.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
    }

    static List<String> shown(MainActivity activity) {
        return AppRun.texts(content(activity).getView());
    }

    static void waitForText(MainActivity activity, String text) {
        // Polls until the screen has a view and any of its texts equals the given one exactly; a
        // text that only contains it does not count.
        AppRun.waitFor(() -> content(activity).getView() != null && shown(activity).contains(text));
    }

    static TextView find(View view, String text) {
        // contentEquals compares the characters only, so a styled (spanned) text still matches its
        // plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Depth-first, in child order: the first match wins, and null comes back when no TextView
        // anywhere below has that exact text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Intent nextStarted() {
        // Takes the oldest activity start not yet read from the application's record, so each call
        // consumes one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void back(MainActivity activity) {
        // Popping immediately and then idling lets the previous screen be recreated and laid out
        // before the caller inspects it.
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppRun.idle();
    }

    static void grantLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A latitude of 0 means grant the permissions only, with no fix. Callers passing (0, 0)
        // therefore leave the app to fall back on its default place.
        if (latitude != 0) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            // The fix is stamped with the current time, so the app sees it as fresh.
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
    }

    /** The news list without the story not yet published, a story and the next, a video's player, favourites. */
    @Test
    public void rssFeedListsOpensAndKeepsFavorites() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "News");
        waitForText(activity, "Road Work Downtown This Weekend");
        assertTrue(shown(activity).containsAll(List.of("Station Wins Community Award", "Jan 13, 2025",
                "Backstage at the Winter Concert", "Morning Show Interview: The Lakeside Band")));
        assertFalse(shown(activity).contains("Summer Concert Lineup Announced"));

        AppRun.tap(activity, content(activity).getView(), "Station Wins Community Award");
        // Opening a story shows its title, author, date and then a link to the next story,
        // followed by that story's title.
        assertEquals(List.of("Station Wins Community Award", "Dana Reyes", "Jan 13, 2025", "Next story",
                "Backstage at the Winter Concert"), shown(activity).subList(0, 5));
        AppRun.tap(activity, content(activity).getView(), "Next story");
        // Next story moves the story pager from position 0 to position 1 instead of opening a new
        // screen.
        assertEquals(1, ((RssFeedContainerFragment) content(activity))._viewPager.getCurrentItem());
        AppRun.tap(activity, content(activity).getView(), "Watch Video");
        Intent video = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/ads/media/session.mp4", video.getDataString());

        // Going back and waiting for the list again makes sure the rows are recreated before the
        // favourite button is looked up.
        back(activity);
        waitForText(activity, "Road Work Downtown This Weekend");
        // The title's parent is the row, and the favourite button is found inside that row, so it
        // is the button of this very story.
        View row = (View) find(content(activity).getView(), "Road Work Downtown This Weekend").getParent();
        row.findViewById(R.id.feedItemFavoriteButton).performClick();
        AppRun.tap(activity, content(activity).getView(), "Favorites");
        // The Favorites tab filters the list: it waits until the unfavoured story is gone, then
        // checks that the favoured one is still shown.
        AppRun.waitFor(() -> !shown(activity).contains("Station Wins Community Award"));
        assertTrue(shown(activity).contains("Road Work Downtown This Weekend"));
    }

    /** The RSS feed's error paths: a malformed feed shows the empty view; a refresh without the server keeps the cached copy. */
    @Test
    public void feedErrorsShowTheEmptyViewOrTheCachedCopy() {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Traffic");
        RssFeedFragment traffic = (RssFeedFragment) content(activity);
        AppRun.waitFor(traffic::get_listShown);
        assertTrue(traffic.get_items().isEmpty());
        // An extra idle lets layout run, so the empty view's height has been measured before it is
        // checked.
        AppRun.idle();
        assertTrue(shown(activity).contains("Nothing to show.") && traffic.getBinding().empty.getHeight() > 0);

        AppRun.tapMenu(activity, "News");
        waitForText(activity, "Road Work Downtown This Weekend");
        RssFeedFragment news = (RssFeedFragment) content(activity);
        assertFalse(shown(activity).contains("Nothing to show."));
        assertTrue(news.getBinding().list.getHeight() > 0);
        // With the server gone, the refresh can only fail. Waiting until the request is cleared
        // proves it finished, and the four stories already loaded must remain.
        server.stop();
        news.onRefresh();
        AppRun.waitFor(() -> news.get_feedRequest() == null);
        assertEquals(4, news.get_items().size());
        assertTrue(shown(activity).contains("Road Work Downtown This Weekend"));
    }

    /** The event panels from their image tags, switching by themselves; a tap opens the link in or outside the app. */
    @Test
    public void xmlFeedShowsPanelsAndOpensTheirLinks() throws IOException {
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Events");
        XmlFeedFragment events = (XmlFeedFragment) content(activity);
        // The feed yields three panels, and each panel has one page-indicator dot.
        AppRun.waitFor(() -> events._panels.size() == 3);
        assertEquals(server.baseUrl() + "/site/station.png", events._panels.get(0)._imageUrl);
        assertEquals(3, events.binding.xmlFeedDots.getChildCount());

        ViewPager pager = events.binding.xmlFeedPager;
        assertEquals(32, loaded((ImageView) currentPanel(pager)).getWidth());
        // Six seconds of main-looper time are enough for one automatic switch, from panel 0 to
        // panel 1. The width check that follows shows the second panel's own image has loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(24, loaded((ImageView) currentPanel(pager)).getWidth());
        pager.setCurrentItem(2, false);
        currentPanel(pager).performClick();
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(server.baseUrl() + "/site/listen.html", outside.getDataString());
        assertTrue(page(outside.getDataString()).contains("Listen to WAVA FM live"));

        pager.setCurrentItem(1, false);
        currentPanel(pager).performClick();
        // Panel 1's link opens inside the app instead, in a web-link screen whose WebView is asked
        // to load that URL.
        AppRun.idle();
        String url = shadowOf(((WebLinkFragment) content(activity)).binding.webLinkWebView).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/site/map.html", url);
        assertTrue(page(url).contains("The studio: 1 Main Street."));
    }

    /** The page at that link, as the WebView or browser loads it. */
    static String page(String url) throws IOException {
        // Reads the whole response as a string in the platform's default charset and throws
        // IOException if the server cannot be reached.
        return new String(new URL(url).openStream().readAllBytes());
    }

    /** The bitmap the image shows once loaded, after checking it is laid out. */
    static Bitmap loaded(ImageView image) {
        AppRun.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        // The bitmap can be set before layout runs, so an idle comes before the laid-out height is
        // asserted.
        AppRun.idle();
        assertTrue(image.getHeight() > 0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The view of the panel shown, once the pager has laid it out. */
    static View currentPanel(ViewPager pager) {
        View[] current = new View[1];
        AppRun.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // A pager lays its pages side by side, so the current page is the child whose left
                // edge is the current index times the pager width. For example, with a 1000 px
                // wide pager on item 2, that is the child at left 2000. If several children match,
                // the last one found is kept.
                if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                    current[0] = pager.getChildAt(i);
                }
            }
            return current[0] != null;
        });
        return current[0];
    }

    /** The ticker shows each game in turn: winner in its color, a game on, a game to come. */
    @Test
    public void sportsTickerShowsTheScoresInTurn() {
        // the ticker scrolls for ever: frames come only as the clock is moved on
        ShadowChoreographer.setPaused(true);
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Scores");
        SportsTickerFragment ticker = (SportsTickerFragment) content(activity);
        // The ticker's text stays empty until the scores arrive.
        AppRun.waitFor(() -> ticker._text.length() > 0);
        List<String> games = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            CharSequence text = ticker._text.getText();
            games.add(ticker._title.getText() + ": " + text);
            if (text.toString().startsWith("BOS")) {
                // "BOS 108" is seven characters, the winning team and its score, so the span
                // covering them carries the winner's color.
                ForegroundColorSpan[] winner = ((Spanned) text).getSpans(0, 7, ForegroundColorSpan.class);
                assertEquals(0xffc8102e, winner[0].getForegroundColor());
            }
            // Text objects are compared by identity. The clock is moved on a second at a time,
            // drawing a frame each step because frames are paused. It stops as soon as a new
            // game's text is set, or after 60 seconds.
            for (int step = 0; step < 60 && ticker._text.getText() == text; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                AppRun.draw(activity);
            }
        }
        assertEquals(List.of("Football: DAL 20 WAS 23 Final", "Basketball: BOS 108 WAS 101 Final",
                "Hockey: PIT 1 WSH 2 7:00 PM", "Baseball: PHILADELPHIA at WASHINGTON, 1:05 PM Mar 27"), games);
    }

    /** The show of the station's schedule on air now, by weekday and hour. */
    static String showOnAir() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int day = now.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
            // A worked case: Saturday at 09:00 is past 8 and before 12, so the answer is Weekend
            // Brunch.
            return hour < 8 ? "Overnight Mix" : hour < 12 ? "Weekend Brunch" : hour < 18 ? "The Countdown" : "The Night Show";
        }
        // On a weekday at 14:00, the hour is past 10 and before 15, so the answer is Midday with
        // Jordan.
        return hour < 6 ? "Overnight Mix" : hour < 10 ? "The Morning Show" : hour < 15 ? "Midday with Jordan"
                : hour < 19 ? "Afternoon Drive" : "The Night Show";
    }

    /** The week's schedule under day headers, opened at the show on air; a favourite; the show on air now. */
    @Test
    public void timeFeedListsTheScheduleAndShowsTheShowOnAir() {
        String onAir = showOnAir();
        // %tA formats the full weekday name in the default locale, which is the text of today's
        // day header.
        String today = String.format(Locale.getDefault(), "%tA", Calendar.getInstance());
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Schedule");
        TimeFeedListFragment schedule = (TimeFeedListFragment) content(activity);
        // The adapter holds 33 schedule entries plus 7 entries that are not shows, for a total of
        // 40.
        AppRun.waitFor(() -> schedule.getListAdapter() != null && schedule.getListAdapter().getCount() == 33 + 7);
        ListView list = schedule.getListView();
        // The list must have scrolled away from the top, showing that it opened at the show now on
        // air, and it must have rows laid out.
        AppRun.waitFor(() -> list.getFirstVisiblePosition() > 0 && list.getChildCount() > 0);
        // the show on air is the last shown one that has started: at the week's end the list can't scroll it to the top
        View current = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TimeItem item = (TimeItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // Rows without a title view are day headers. Of the shown shows, the last one whose
            // start is not after now is the one on air.
            if (list.getChildAt(i).findViewById(R.id.timeItemTitle) != null && !item._startTime.after(new Date())) {
                current = list.getChildAt(i);
            }
        }
        assertEquals(onAir, ((TextView) current.findViewById(R.id.timeItemTitle)).getText().toString());

        current.findViewById(R.id.timeItemFavoriteButton).performClick();
        AppRun.tap(activity, content(activity).getView(), "Favorites");
        // The favourites list holds two entries: today's day header and the one show that was
        // favoured.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shown(activity).containsAll(List.of(today, onAir)));

        AppRun.tapMenu(activity, "On Air Now");
        waitForText(activity, onAir);
        // The On Air Now screen's third text begins with today's weekday name followed by a space.
        assertTrue(shown(activity).get(2).startsWith(today + " "));
    }

    /** The stores within 50 miles of the default place, then of a place searched for; one store and its links. */
    @Test
    public void locationDirectoryListsNearbyStoresAndShowsOne() {
        grantLocation(0, 0);
        MainActivity activity = AppRun.launch();
        AppRun.tapMenu(activity, "Find a Store");
        waitForText(activity, "WAVA Store Baltimore");
        List<String> near = shown(activity);
        // Stores must be listed nearest first from the default place: Arlington, then Silver
        // Spring, then Baltimore. Richmond lies outside the 50-mile radius.
        assertTrue(near.indexOf("WAVA Store Arlington") < near.indexOf("WAVA Store Silver Spring"));
        assertTrue(near.indexOf("WAVA Store Silver Spring") < near.indexOf("WAVA Store Baltimore"));
        assertFalse(near.contains("WAVA Store Richmond"));

        EditText search = content(activity).getView().findViewById(R.id.locationDirectorySearchField);
        search.setText("Richmond, VA");
        AppRun.tap(activity, content(activity).getView(), "Search");
        waitForText(activity, "WAVA Store Richmond");
        // After the search, the list is headed with the searched place, and Richmond's store is
        // 0.2 miles from it.
        assertTrue(shown(activity).containsAll(List.of("Near Richmond, VA", "0.2 mi")));
        assertFalse(shown(activity).contains("WAVA Store Arlington"));

        AppRun.tap(activity, content(activity).getView(), "WAVA Store Richmond");
        assertTrue(shown(activity).containsAll(List.of("600 E Broad St, Richmond, VA 23219", "Mon-Fri 9am-5pm",
                "Downtown, near the convention center.")));
        View detail = content(activity).getView();
        AppRun.assertHigh(detail.findViewById(R.id.locationDetailDistance), detail.findViewById(R.id.locationDetailAddress),
                detail.findViewById(R.id.locationDetailPhone), detail.findViewById(R.id.locationDetailDirectionsButton));
        // Tapping the phone number starts a tel: intent with that number.
        AppRun.tap(activity, content(activity).getView(), "804-555-0120");
        assertEquals("tel:804-555-0120", nextStarted().getDataString());
        content(activity).getView().findViewById(R.id.locationDetailDirectionsButton).performClick();
        // The directions link passes the store's name and address, joined by a comma, as the daddr
        // query parameter.
        assertEquals("WAVA Store Richmond, 600 E Broad St, Richmond, VA 23219",
                nextStarted().getData().getQueryParameter("daddr"));
    }

    /** The weather in the menu is the weather stand-in's for the device's place, in the unit of the settings. */
    @Test
    public void weatherInTheMenuIsForTheDevicesPlace() {
        // A simulated fix is given here, so the weather is looked up for this place and not for
        // the default one.
        grantLocation(39.2904, -76.6122);
        MainActivity activity = AppRun.launch();
        View weather = activity.findViewById(R.id.menu_weather_container);
        AppRun.tap(activity, weather, "Show the weather");
        AppRun.waitFor(() -> AppRun.texts(weather).contains("BALTIMORE"));
        assertTrue(AppRun.texts(weather).contains("43°F"));
        // The weather icon is loaded as a bitmap 50 pixels wide.
        assertEquals(50, loaded(weather.findViewById(R.id.weatherImage)).getWidth());
        AppRun.assertHigh(weather.findViewById(R.id.weatherImage), weather.findViewById(R.id.weatherTemperature));
        assertTrue(((ViewGroup) activity.findViewById(R.id.left_drawer)).getChildCount() > 3);

        AppRun.tapMenu(activity, "Settings");
        content(activity).getView().findViewById(R.id.settingsItemToggleCelsius).performClick();
        AppRun.idle();
        // Switching the setting converts the same reading: (43 − 32) × 5 / 9 ≈ 6.1, shown as 6°C.
        assertTrue(AppRun.texts(weather).containsAll(List.of("BALTIMORE", "6°C")));
    }

    /** With the device's location off, the weather asks for it; a place not found is said so. */
    @Test
    public void lookupsWithoutAnAnswerSaySo() {
        // Location is switched off before launch, so asking for the weather has no place and opens
        // a dialog instead.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        MainActivity activity = AppRun.launch();
        AppRun.tap(activity, activity.findViewById(R.id.menu_weather_container), "Show the weather");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Location is off. Turn it on in Settings?"));
        ShadowDialog.getLatestDialog().dismiss();

        AppRun.tapMenu(activity, "Find a Store");
        // Without a location, the store screen asks for a place instead of listing stores.
        waitForText(activity, "Enter a location to find places near you.");
        EditText search = content(activity).getView().findViewById(R.id.locationDirectorySearchField);
        search.setText("Atlantis");
        AppRun.tap(activity, content(activity).getView(), "Search");
        // An unknown place produces a dialog that says it could not be found.
        AppRun.waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Could not find that location.") != null);
    }
}
