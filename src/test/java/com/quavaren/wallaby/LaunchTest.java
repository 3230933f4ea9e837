package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.radio.station.WAVA.FM.R;
import com.talvetix.view.ListDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

/** The app starts on the config server's stand-in, shows its home screen and menu, and navigates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LaunchTest {
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
    }

    @Test
    public void launchShowsHomeMenuAndNavigates() {
        MainActivity activity = AppRun.launch();
        View home = activity.findViewById(R.id.mainFullscreenContent);
        List<String> menu = AppRun.menu(activity);
        // These prints only add what the launch shows to the test's output, to help when an
        // assertion fails; they check nothing.
        System.out.println("title: " + activity.getTitle());

        System.out.println("home: " + AppRun.texts(home));
        System.out.println("bottom nav: " + AppRun.texts(activity.findViewById(R.id.main_bottom_nav)));
        System.out.println("menu: " + menu);

        assertEquals("WAVA FM", activity.getTitle().toString());
        assertTrue(AppRun.texts(home).containsAll(List.of("Station Website", "Call the Studio")));
        assertTrue(menu.containsAll(List.of("Website", "News", "Coming Soon", "Voice")));
        // The Home label must lie within the bottom bar and have a height.
        AppRun.assertHigh(activity.findViewById(R.id.main_bottom_nav), FeedsTest.find(activity.findViewById(R.id.main_bottom_nav), "Home"));

        AppRun.tapMenu(activity, "Website");
        assertEquals(WebLinkFragment.class, content(activity).getClass());
        assertEquals("Website", activity.getTitle().toString());

        AppRun.tap(activity, activity.findViewById(R.id.main_bottom_nav), "Home");
        assertEquals(ButtonContainerFragment.class, content(activity).getClass());
        AppRun.tap(activity, home, "Station Website");
        assertEquals(WebLinkFragment.class, content(activity).getClass());

        AppRun.tap(activity, activity.findViewById(R.id.main_bottom_nav), "Menu");
        // Each poll draws a frame, so the drawer's opening animation can advance until it reports
        // open.
        AppRun.waitFor(() -> AppRun.draw(activity) && activity._drawerLayout.isDrawerOpen(GravityCompat.START));
        ListView rows = activity.findViewById(R.id.left_drawer);
        assertTrue("menu rows shown: " + rows.getChildCount(), rows.getChildCount() > 3);

        AppRun.tapMenu(activity, "Shows");
        assertEquals(TabContainerFragment.class, content(activity).getClass());
        AppRun.tap(activity, content(activity).getView(), "Night Show");
        assertEquals(WebLinkFragment.class, content(activity).getChildFragmentManager()
                .findFragmentById(R.id.tab_container_content).getClass());

        AppRun.tapMenu(activity, "Coming Soon");
        assertEquals(EmptyFeatureFragment.class, content(activity).getClass());

        // A push link with the app's own scheme navigates like a menu tap, here to the Website
        // screen with its title.
        activity.openPushLink("jav4-wava://website");
        AppRun.idle();
        assertEquals("Website", activity.getTitle().toString());

        AppRun.tapMenu(activity, "Voice");
        // A dialog feature is not put in the main content but shown as a dialog fragment under the
        // tag "dialog feature".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog feature") instanceof ListDialogFragment);
    }

    @Test
    public void fullScreenContainersShowTheirItemsAndTabsSelectAsTheMenu() {
        MainActivity activity = AppRun.launch();
        // both views (tiles first), tiles only, a list with its title
        for (String name : List.of("Station Links", "Station Tiles", "Station Guide")) {
            AppRun.tapMenu(activity, name);
            ButtonContainerFragment container = (ButtonContainerFragment) content(activity);
            // Each container is checked on whichever view its feature marks as the default, list
            // or grid.
            ViewGroup shown = container._feature._isListViewDefault ? container._listView : container._gridView;
            AppRun.waitFor(() -> shown.getChildCount() > 0 && shown.getChildAt(0).getHeight() > 0);
            // The container must be taller than its first item, so more than one row's height is
            // shown.
            assertTrue(name, shown.getHeight() > shown.getChildAt(0).getHeight());
        }
        // The last container opened, Station Guide, shows a title above its list.
        assertTrue(activity.findViewById(R.id.buttonContainerTitle).getHeight() > 0);
        AppRun.tap(activity, content(activity).getView(), "Station Home");
        assertEquals(WebLinkFragment.class, content(activity).getClass());

        AppRun.tapMenu(activity, "Station Links");
        AppRun.waitFor(() -> AppRun.texts(content(activity).getView()).contains("About WAVA"));
        AppRun.tap(activity, content(activity).getView(), "About WAVA");
        assertEquals(WebLinkFragment.class, content(activity).getClass());
        AppRun.tapMenu(activity, "Station Links");
        AppRun.waitFor(() -> AppRun.texts(content(activity).getView()).contains("Contest Corner"));
        AppRun.tap(activity, content(activity).getView(), "Contest Corner");
        // Contest Corner has no screen of its own to show, so the empty-feature screen appears in
        // its place.
        assertEquals(EmptyFeatureFragment.class, content(activity).getClass());

        // an unknown type shows the empty-feature screen; a call dials on its first tap
        AppRun.tapMenu(activity, "Shows");
        AppRun.tap(activity, content(activity).getView(), "Backstage");
        assertEquals(EmptyFeatureFragment.class, content(activity).getChildFragmentManager()
                .findFragmentById(R.id.tab_container_content).getClass());
        AppRun.tap(activity, content(activity).getView(), "Request Line");
        Intent dial = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550106", dial.getDataString());
    }

    @Test
    public void leavingBeforeTheConfigArrivesLoadsItOnReturn() {
        // the config server answers only once the app has left
        CountDownLatch left = new CountDownLatch(1);
        // An HTTP server holds only one handler per path, so the old one must be removed before a
        // new one is made.
        server._server.removeContext("/api/");
        server._server.createContext("/api/", exchange -> {
            try {
                // The handler blocks until the app has paused and stopped, then serves the config
                // as usual. An interrupt is wrapped because the handler may only throw
                // IOException.
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            server._configService.handle(exchange);
        });
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.pause().stop();
        left.countDown();
        AppRun.idle();
        // The answer came while the activity was stopped, so the config must still be unset.
        assertNull(controller.get()._appConfig);

        controller.start().resume();
        // Restarting and resuming the same activity fetches the config again and builds the home
        // screen.
        AppRun.waitFor(() -> controller.get()._appConfig != null);
        assertTrue(AppRun.texts(controller.get().findViewById(R.id.mainFullscreenContent)).contains("Station Website"));
    }

    @Test
    public void offlineStartShowsCachedConfigAndRefusedStartShowsError() throws Exception {
        MainActivity first = AppRun.launch();
        assertNotNull(first._appConfig);
        first.finish();

        server.stop();
        MainActivity offline = AppRun.launch();
        assertNotNull("cached config", offline._appConfig);
        assertEquals("WAVA FM", offline.getTitle().toString());
        offline.finish();

        // A new server is made on the default port with the same data directory and stored in the
        // field, so the teardown stops this one. Clearing its secrets makes the config request be
        // refused.
        server = new StandInServer(StandInServer.DEFAULT_PORT, server._dataDir);
        server._configService._secrets.clear();
        MainActivity refused = AppRun.launch();
        assertNull(refused._appConfig);
        // A refused config is not replaced with the cached one; the config stays null and the
        // error text is toasted.
        assertEquals(refused.getString(R.string.app_config_error), ShadowToast.getTextOfLatestToast());
    }
}
