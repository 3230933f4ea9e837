/*
 * Robolectric tests of the settings screen: each test launches MainActivity through AppRun, opens
 * Settings from the menu and drives its rows. It then checks three outcomes together: the change
 * broadcasts caught by listen, the values in the "settings" SharedPreferences, and what the live
 * player and analytics do afterwards. Rows are found by their text among the ListView's laid-out
 * children, so the tall screen qualifier in @Config is needed for every row to exist. A
 * StandInServer is started before each test and stopped after it.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.quavaren.media.service.MediaService;
import com.quavaren.push.Jacapush;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.StandInServer;

/** The settings screen, opened from the app's menu, keeps and broadcasts each change, and the readers act on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp") // every row laid out
public class AppSettingsTest {
    /**
     * Started fresh for every test by startServer and stopped by stopServer; the live-player test
     * builds its expected stream URLs from its baseUrl().
     */
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setAppOptOut(false); // the stand-in's instance outlives the test
    }

    /** The changes broadcast from now on, as "setting:value". */
    static List<String> listen(Context context) {
        List<String> changes = new ArrayList<>();
        // A null setting is passed, and settingsChangedFromTheAppAreKeptAndBroadcast expects
        // changes of every setting to arrive through this single receiver, in the order they were
        // broadcast.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(context, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The setting name is the MIME type after its first slash and the value is the
                // data URI's scheme-specific part, giving entries such as "weather:off"; a type
                // without a slash gives indexOf -1, so the whole type is kept.
                changes.add(intent.getType().substring(intent.getType().indexOf('/') + 1) + ":"
                        + intent.getData().getSchemeSpecificPart());
            }
        });
        // The list fills only as broadcasts are delivered after this returns, so callers read it
        // once the actions they expect to be broadcast are done.
        return changes;
    }

    static View row(Fragment settings, String name) {
        ListView list = settings.requireView().findViewById(R.id.app_settings_list);
        // Only the ListView's current children are searched, which are the rows that are laid out;
        // this is why the tall screen qualifier matters. The first row whose texts include the
        // name is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // Failing as an assertion turns a missing row into a test failure that names the setting.
        throw new AssertionError("no setting " + name);
    }

    static CompoundButton toggle(Fragment settings, String name) {
        // The row's toggle is returned as a CompoundButton, so performClick flips its checked
        // state and isChecked reads it.
        return row(settings, name).findViewById(R.id.settingsItemToggleLayout);
    }

    static Fragment openSettings(MainActivity activity) {
        AppRun.tapMenu(activity, "Settings");
        return LaunchTest.content(activity);
    }

    static void chooseQuality(MainActivity activity, Fragment settings, String quality) {
        AppRun.tap(activity, settings.requireView(), "Playback quality");
        // Tapping the row opens a list dialog in the settings fragment's child fragment manager
        // under the tag "list"; if it is not there, dialog is null and the next line throws.
        DialogFragment dialog = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("list");
        // The option is tapped by its text inside the dialog window's decor view, because the
        // dialog's content is not part of the fragment's own view.
        AppRun.tap(activity, dialog.requireDialog().getWindow().getDecorView(), quality);
    }

    @Test
    public void settingsChangedFromTheAppAreKeptAndBroadcast() {
        MainActivity activity = AppRun.launch();
        List<String> changes = listen(activity);
        Fragment settings = openSettings(activity);
        assertEquals(AppSettingsFragment.class, settings.getClass());
        assertTrue(AppRun.texts(settings.requireView()).containsAll(List.of("Push notifications", "Weather",
                "Temperature unit", "Autostart", "Remember last stream", "Autoplay audio", "Autoplay video",
                "Playback quality", "Default", "Google privacy")));

        // Each toggle flips from its default: the expected broadcasts show Autostart, Remember
        // last stream, Weather, Google privacy and Push notifications start on, and both autoplays
        // start off.
        for (String name : List.of("Autostart", "Remember last stream", "Autoplay audio", "Autoplay video", "Weather",
                "Google privacy", "Push notifications")) {
            toggle(settings, name).performClick();
            // Idling after each click lets each change be handled before the next one, so the
            // broadcasts arrive in loop order.
            AppRun.idle();
        }
        AppRun.tap(activity, settings.requireView(), "Celsius");
        chooseQuality(activity, settings, "High quality");

        // The order follows the actions: the seven toggles, then Celsius as weather_unit:on, then
        // the quality as HIGH.
        assertEquals(List.of("autostart:off", "remember_last_stream:off", "autoplay_audio:on", "autoplay_video:on",
                "weather:off", "google_privacy:off", "push_notifications:off", "weather_unit:on",
                "playback_quality:HIGH"), changes);
        // Map equality means the preferences hold exactly these eight keys: push notifications is
        // not kept here, and Google privacy turned off is stored as an opt-out of true.
        assertEquals(Map.of("com.quavaren.wallaby.ALLOW_AUTOSTART", false,
                "com.quavaren.wallaby.SAVE_LAST_STREAM", false,
                "com.quavaren.wallaby.AUDIO_AUTO_PLAY", true,
                "com.quavaren.wallaby.VideoActivity.AUTO_PLAY", true,
                "com.quavaren.wallaby.WEATHER_ENABLED", false,
                "com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", true,
                "com.quavaren.wallaby.WEATHER_CELSIUS", true,
                "com.quavaren.wallaby.STREAM_QUALITY", "HIGH"),
                activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll());
        // The opt-out reaches the GoogleAnalytics instance itself, not only the preferences.
        assertTrue(GoogleAnalytics.getInstance(activity)._appOptOut);
        // Push notifications are kept by Jacapush rather than in the preferences map checked
        // above.
        assertFalse(Jacapush.getInstance().isEnabled());
        // After the choice, the quality row shows the short label "High" rather than the dialog's
        // "High quality".
        assertTrue(AppRun.texts(settings.requireView()).contains("High"));
    }

    /** What the live player asked the media service to play, in order. */
    static List<String> played() {
        // Each "playStream execute <url>" message under the AudioManager tag is one request to
        // play; substring(19) drops that 19-character prefix and leaves the URL.
        return ShadowLog.getLogsForTag("AudioManager").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("playStream execute ")).map(msg -> msg.substring(19))
                .collect(Collectors.toList());
    }

    static long analyticsHits() {
        // Counts Tracker log messages containing " hit "; the player test compares the count
        // before and after the opt-out, so only its growth matters.
        return ShadowLog.getLogsForTag("Tracker").stream().filter(log -> log.msg.contains(" hit ")).count();
    }

    @Test
    public void theLivePlayerAndAnalyticsActOnTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, MediaService.class); // Robolectric binds a service given its binder
        // The service is built and created here, before launch, so its binder is already
        // registered when the app binds MediaService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                Robolectric.buildService(MediaService.class, service).create().get().onBind(service));
        // This is written before launch so the app can read it at start: with Remember last stream
        // on by default, the first play picks the second stream, and the default quality picks its
        // low-quality file.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("com.quavaren.wallaby.LAST_STREAM_350", 2).apply(); // the listener was on the second stream
        MainActivity activity = AppRun.launch();
        String base = server.baseUrl();

        // Opening the station from the menu starts playback by itself, because Autostart is on by
        // default.
        AppRun.tapMenu(activity, "WAVA Radio");
        assertEquals(List.of(base + "/stream/second-lq.mp3"), played());

        Fragment settings = openSettings(activity);
        // Turning Remember last stream off sends the next play back to the main stream, and the
        // High quality choice makes its URL main-hq.
        toggle(settings, "Remember last stream").performClick();
        toggle(settings, "Google privacy").performClick();
        chooseQuality(activity, settings, "High quality");
        // Counted after the opt-out: hits > 0 shows that earlier activity was tracked, and the
        // count must not grow when the menu is tapped again.
        long hits = analyticsHits();
        assertTrue(hits > 0);
        AppRun.tapMenu(activity, "WAVA Radio");
        assertEquals(List.of(base + "/stream/second-lq.mp3", base + "/stream/main-hq.mp3"), played());
        assertEquals("no hits once opted out", hits, analyticsHits());

        // With Autostart off, opening the station no longer plays, so the log keeps its two
        // entries.
        toggle(openSettings(activity), "Autostart").performClick();
        AppRun.tapMenu(activity, "WAVA Radio");
        assertEquals("autostart off: nothing more played", 2, played().size());
    }

    @Test
    public void changesFromOtherScreensShowAndBadValuesAreIgnored() {
        MainActivity activity = AppRun.launch();
        Fragment settings = openSettings(activity);
        // Weather starts checked, so the false broadcast below must visibly change it.
        assertTrue(toggle(settings, "Weather").isChecked());

        AppSettingsCommon.broadcastSettingChange(activity, SettingType.WEATHER, false); // as the weather panel does
        AppSettingsCommon.broadcastSettingChange(activity, SettingType.PUSH_NOTIFICATIONS, false);
        AppSettingsCommon.broadcastSettingChange(activity, SettingType.PLAYBACK_QUALITY, "LOW");
        // Idling delivers the three broadcasts before the toggles and the quality row are read.
        AppRun.idle();
        assertFalse(toggle(settings, "Weather").isChecked());
        assertFalse(toggle(settings, "Push notifications").isChecked());
        assertTrue(AppRun.texts(row(settings, "Playback quality")).contains("Low"));

        // ULTRA is not a quality value, so the row must keep showing Low.
        AppSettingsCommon.broadcastSettingChange(activity, SettingType.PLAYBACK_QUALITY, "ULTRA");
        AppRun.idle();
        assertTrue("a bad value is ignored", AppRun.texts(row(settings, "Playback quality")).contains("Low"));
    }
}
