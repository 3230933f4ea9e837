/*
 * Sends app events to up to two analytics back ends: a Google Analytics tracker built from the app
 * config, and a Firebase Analytics instance switched on by a boolean resource. The activity
 * constructor applies the config right away. The service constructor leaves both back ends null
 * until setAppConfig and initialize are called. logEvent maps the event type's ordinal to resource
 * strings, and sends to each back end that is non-null. Callers must pass as many string params as
 * the chosen case reads.
 */
package com.quavaren.wallaby.util;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.data.AppConfig;
import com.radio.station.WAVA.FM.R;

public class AnalyticsUtil {
    /**
     * Context for resource lookups, string lookups and creating both back ends; it is typed as
     * ContextWrapper so that both an activity and a service can be stored here.
     */
    public final ContextWrapper _context;
    /**
     * Stays null until setAppConfig gets a non-null config; isAppConfigSet reports this.
     */
    public AppConfig _appConfig;

    // GA
    public Tracker _googleAnalytics;

    // Firebase
    public FirebaseAnalytics _firebaseAnalytics;

    /**
     * Applying the config here creates the tracker at once if the config lists a Google Analytics
     * API; Firebase still needs a separate call to initialize.
     */
    public AnalyticsUtil(final FragmentActivity activity, final AppConfig appConfig) {
        _context = activity;
        setAppConfig(appConfig);
    }

    /**
     * With no config, _appConfig and the tracker stay null, so logEvent sends nothing to Google
     * Analytics until setAppConfig is called.
     */
    public AnalyticsUtil(final Service service) {
        _context = service;
    }

    /**
     * Creates the Firebase instance at most once; when the resource flag is false the field stays
     * null, logEvent skips Firebase, and a later call reads the flag again.
     */
    public final void initialize() {
        if (_firebaseAnalytics == null) {
            final Context context = _context;
            final Resources resources = context.getResources();
            if (resources.getBoolean(R.bool.settings_firebase_analytics)) {
                _firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
        }
    }

    public final boolean isAppConfigSet() {
        return _appConfig != null;
    }

    /**
     * Passing null clears the stored config but leaves any existing tracker in place; the same
     * holds for a config that lists no Google Analytics API.
     */
    public final void setAppConfig(final AppConfig appConfig) {
        _appConfig = appConfig;
        if (appConfig != null) {
            // First configured API of the Google Analytics type, if any.
            GoogleAnalytics googleAnalytics = null;
            // A null API list is treated like a list with no Google Analytics entry.
            if (appConfig._apis != null) {
                for (Api api : appConfig._apis) {
                    if (api._type == ApiType.GOOGLE_ANALYTICS) {
                        // The cast assumes any API of this type is a GoogleAnalytics object; only
                        // the first match is used.
                        googleAnalytics = (GoogleAnalytics) api;
                        break;
                    }
                }
            }
            if (googleAnalytics != null) {
                final com.google.android.gms.analytics.GoogleAnalytics instance =
                        com.google.android.gms.analytics.GoogleAnalytics.getInstance(_context);
                // Each call that finds such an API makes a new tracker from its _id and replaces
                // the previous one.
                _googleAnalytics = instance.newTracker(googleAnalytics._id);
            }
        }
    }

    /**
     * The two back-end blocks run independently, so an event may reach both, one or neither. Cases
     * 0, 1, 2, 3, 5 and 9 read params[0]; cases 4, 6, 7 and 8 also read params[1]; cases 10 to 22
     * read none. Passing too few params throws ArrayIndexOutOfBoundsException.
     */
    public final void logEvent(final EventTrackerInterface.EventType eventType, final String... params) {
        if (_googleAnalytics != null) {
            final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            final Context context = _context;
            // Cases follow the declaration order of EventType.
            switch (eventType.ordinal()) {
                case 0:
                    builder.setCategory(context.getString(R.string.ga_category_other));
                    builder.setAction(context.getString(R.string.ga_action_set_alarm));
                    // The prefix and the param are joined with no separator; for params {"07:30"}
                    // the label is the resource text followed directly by "07:30".
                    builder.setLabel(context.getString(R.string.ga_label_alarm_time_of_day) + params[0]);
                    break;
                case 1:
                    builder.setCategory(context.getString(R.string.ga_category_ad));
                    // The action is the caller's raw string, not a resource.
                    builder.setAction(params[0]);
                    break;
                case 2:
                    builder.setCategory(context.getString(R.string.ga_category_button));
                    builder.setAction(params[0]);
                    break;
                case 3:
                    builder.setCategory(context.getString(R.string.ga_category_other));
                    builder.setAction(context.getString(R.string.ga_action_download_content));
                    builder.setLabel(context.getString(R.string.ga_label_download_number_of_downloads) + params[0]);
                    break;
                case 4:
                    builder.setCategory(context.getString(R.string.ga_category_panel));
                    builder.setAction(params[0]);
                    // For params {"News", "2"} the action is "News" and the label is the
                    // panel-index prefix followed by "2".
                    builder.setLabel(context.getString(R.string.ga_label_panel_index) + params[1]);
                    break;
                case 5:
                    builder.setCategory(context.getString(R.string.ga_category_image));
                    builder.setAction(params[0]);
                    break;
                case 6:
                    builder.setCategory(context.getString(R.string.ga_category_stream));
                    builder.setAction(context.getString(R.string.ga_action_stream_play));
                    // For params {"Jazz", "wifi"} the label is name prefix + "Jazz, " + connection
                    // prefix + "wifi"; cases 7 and 8 build the same label.
                    builder.setLabel(context.getString(R.string.ga_label_stream_name) + params[0] + ", " +
                            context.getString(R.string.ga_label_stream_connection) + params[1]);
                    break;
                case 7:
                    builder.setCategory(context.getString(R.string.ga_category_stream));
                    builder.setAction(context.getString(R.string.ga_action_stream_stop));
                    builder.setLabel(context.getString(R.string.ga_label_stream_name) + params[0] + ", " +
                            context.getString(R.string.ga_label_stream_connection) + params[1]);
                    break;
                case 8:
                    builder.setCategory(context.getString(R.string.ga_category_stream));
                    builder.setAction(context.getString(R.string.ga_action_stream_restart));
                    builder.setLabel(context.getString(R.string.ga_label_stream_name) + params[0] + ", " +
                            context.getString(R.string.ga_label_stream_connection) + params[1]);
                    break;
                case 9:
                    builder.setCategory(context.getString(R.string.ga_category_menu));
                    builder.setAction(params[0]);
                    break;
                case 10:
                    builder.setCategory(context.getString(R.string.ga_category_registration));
                    builder.setAction(context.getString(R.string.ga_action_registration_log_in_email));
                    break;
                case 11:
                    builder.setCategory(context.getString(R.string.ga_category_registration));
                    builder.setAction(context.getString(R.string.ga_action_registration_log_in_facebook));
                    break;
                case 12:
                    builder.setCategory(context.getString(R.string.ga_category_registration));
                    builder.setAction(context.getString(R.string.ga_action_registration_log_in_twitter));
                    break;
                case 13:
                    builder.setCategory(context.getString(R.string.ga_category_registration));
                    builder.setAction(context.getString(R.string.ga_action_registration_log_in_google));
                    break;
                case 14:
                    builder.setCategory(context.getString(R.string.ga_category_registration));
                    builder.setAction(context.getString(R.string.ga_action_registration_remind));
                    break;
                case 15:
                    builder.setCategory(context.getString(R.string.ga_category_registration));
                    builder.setAction(context.getString(R.string.ga_action_registration_skip));
                    break;
                case 16:
                    builder.setCategory(context.getString(R.string.ga_category_player));
                    builder.setAction(context.getString(R.string.ga_action_player_tune_genie));
                    break;
                case 17:
                    builder.setCategory(context.getString(R.string.ga_category_android_auto));
                    builder.setAction(context.getString(R.string.ga_action_android_auto_play_stream));
                    break;
                case 18:
                    builder.setCategory(context.getString(R.string.ga_category_android_auto));
                    builder.setAction(context.getString(R.string.ga_action_android_auto_play_audio));
                    break;
                case 19:
                    builder.setCategory(context.getString(R.string.ga_category_android_auto));
                    builder.setAction(context.getString(R.string.ga_action_android_auto_connected));
                    break;
                case 20:
                    builder.setCategory(context.getString(R.string.ga_category_android_auto));
                    builder.setAction(context.getString(R.string.ga_action_android_auto_disconnected));
                    break;
                case 21:
                    builder.setCategory(context.getString(R.string.ga_category_android_auto));
                    builder.setAction(context.getString(R.string.ga_action_android_auto_started));
                    break;
                case 22:
                    builder.setCategory(context.getString(R.string.ga_category_android_auto));
                    builder.setAction(context.getString(R.string.ga_action_android_auto_stopped));
                    break;
                // An ordinal above 22 leaves category, action and label unset.
                default:
                    break;
            }
            // Runs for every ordinal, including the default case, so an unmatched event still
            // sends an empty hit.
            _googleAnalytics.send(builder.build());
        }
        if (_firebaseAnalytics != null) {
            final String event;
            // A capacity of 2 matches the most keys any case puts, which is the stream cases.
            final Bundle bundle = new Bundle(2);
            // Only events with attributes send the bundle.
            Bundle eventParams = null;
            final Context context = _context;
            switch (eventType.ordinal()) {
                case 0:
                    event = context.getString(R.string.firebase_alarm_set_event);
                    bundle.putString(context.getString(R.string.firebase_alarm_set_attribute_time_of_day), params[0]);
                    eventParams = bundle;
                    break;
                case 1:
                    // The event name is the prefix with params[0] appended and its spaces turned
                    // into underscores; "Top Ads" gives prefix + "Top_Ads", and a null param gives
                    // prefix + "null".
                    event = context.getString(R.string.firebase_ad_click_event) + String.valueOf(params[0]).replace(' ', '_');
                    break;
                case 2:
                    event = context.getString(R.string.firebase_button_click_event) + String.valueOf(params[0]).replace(' ', '_');
                    break;
                case 3:
                    event = context.getString(R.string.firebase_download_click_event);
                    bundle.putString(context.getString(R.string.firebase_download_click_attribute_number_of_downloads), params[0]);
                    eventParams = bundle;
                    break;
                case 4:
                    // The panel index from params[1] goes into the bundle, while params[0] becomes
                    // part of the event name.
                    bundle.putString(context.getString(R.string.firebase_panel_click_attribute_index), params[1]);
                    event = context.getString(R.string.firebase_panel_click_event) + String.valueOf(params[0]).replace(' ', '_');
                    eventParams = bundle;
                    break;
                case 5:
                    event = context.getString(R.string.firebase_image_click_event) + String.valueOf(params[0]).replace(' ', '_');
                    break;
                case 6:
                    event = context.getString(R.string.firebase_stream_start_event);
                    bundle.putString(context.getString(R.string.firebase_stream_attribute_name), params[0]);
                    bundle.putString(context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                    eventParams = bundle;
                    break;
                case 7:
                    event = context.getString(R.string.firebase_stream_stop_event);
                    bundle.putString(context.getString(R.string.firebase_stream_attribute_name), params[0]);
                    bundle.putString(context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                    eventParams = bundle;
                    break;
                case 8:
                    event = context.getString(R.string.firebase_stream_restart_event);
                    bundle.putString(context.getString(R.string.firebase_stream_attribute_name), params[0]);
                    bundle.putString(context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                    eventParams = bundle;
                    break;
                case 9:
                    event = context.getString(R.string.firebase_menu_click_event) + String.valueOf(params[0]).replace(' ', '_');
                    break;
                case 10:
                    event = context.getString(R.string.firebase_registration_log_in_email);
                    break;
                case 11:
                    event = context.getString(R.string.firebase_registration_log_in_facebook);
                    break;
                case 12:
                    event = context.getString(R.string.firebase_registration_log_in_twitter);
                    break;
                case 13:
                    event = context.getString(R.string.firebase_registration_log_in_google);
                    break;
                case 14:
                    event = context.getString(R.string.firebase_registration_remind);
                    break;
                case 15:
                    event = context.getString(R.string.firebase_registration_skip);
                    break;
                case 16:
                    event = context.getString(R.string.firebase_player_tune_genie);
                    break;
                case 17:
                    event = context.getString(R.string.firebase_android_auto_play_stream);
                    break;
                case 18:
                    event = context.getString(R.string.firebase_android_auto_play_audio);
                    break;
                case 19:
                    event = context.getString(R.string.firebase_android_auto_connected);
                    break;
                case 20:
                    event = context.getString(R.string.firebase_android_auto_disconnected);
                    break;
                case 21:
                    event = context.getString(R.string.firebase_android_auto_started);
                    break;
                case 22:
                    event = context.getString(R.string.firebase_android_auto_stopped);
                    break;
                default:
                    // A null event makes the check below skip Firebase logging for unmatched
                    // ordinals.
                    event = null;
                    break;
            }
            if (event != null) {
                // eventParams is still null for cases that put no attributes, so those events are
                // logged with no parameters.
                _firebaseAnalytics.logEvent(event, eventParams);
            }
        }
    }
}
