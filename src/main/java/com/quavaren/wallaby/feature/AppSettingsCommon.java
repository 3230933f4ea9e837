/*
 * Describes the app settings screen and carries setting changes around the app. The constructor
 * turns boolean flags in the feature's settings into an ordered _allSettings list of SettingType
 * values. Both fragment paths hand the subclass's getAppSettings() result to a new
 * AppSettingsFragment. The static helpers encode a change as a local broadcast whose action is
 * com.quavaren.wallaby.SETTING_CHANGE, whose MIME type names the setting and whose wbsetting: data
 * URI carries the value. Receivers registered through registerSettingChangeReceiverForSetting
 * match on those same parts and read them back with getBooleanBroadcastValueForSetting.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AppSettingsCommon extends Feature {
    /**
     * Each constant ties a setting to its name and description string resources, whether it is a
     * plain on/off toggle and whether it shows a status; PUSH_SUBSCRIPTIONS and
     * PUSH_SUBSCRIPTIONS_WITH_STATUS share both strings and differ only in hasStatus.
     */
    public enum SettingType {
        PUSH_NOTIFICATIONS(R.string.feature_app_settings_name_push_notifications,
                           R.string.feature_app_settings_description_push_notifications,
                           true, false),
        PUSH_SUBSCRIPTIONS(R.string.feature_app_settings_name_push_subscriptions,
                           R.string.feature_app_settings_description_push_subscriptions,
                           false, false),
        PUSH_SUBSCRIPTIONS_WITH_STATUS(R.string.feature_app_settings_name_push_subscriptions,
                                       R.string.feature_app_settings_description_push_subscriptions,
                                       false, true),
        WEATHER(R.string.feature_app_settings_name_weather,
                R.string.feature_app_settings_description_weather,
                true, false),
        WEATHER_UNIT(R.string.feature_app_settings_name_weather_unit,
                     R.string.feature_app_settings_description_weather_unit,
                     false, false),
        AUTOSTART(R.string.feature_app_settings_name_autostart,
                  R.string.feature_app_settings_description_autostart,
                  true, false),
        REMEMBER_LAST_STREAM(R.string.feature_app_settings_name_remember_last_stream,
                             R.string.feature_app_settings_description_remember_last_stream,
                             true, false),
        AUTOPLAY_AUDIO(R.string.feature_app_settings_name_autoplay_audio,
                       R.string.feature_app_settings_description_autoplay_audio,
                       true, false),
        AUTOPLAY_VIDEO(R.string.feature_app_settings_name_autoplay_video,
                       R.string.feature_app_settings_description_autoplay_video,
                       true, false),
        PLAYBACK_QUALITY(R.string.feature_app_settings_name_playback_quality,
                         R.string.feature_app_settings_description_playback_quality,
                         false, false),
        GOOGLE_PRIVACY(R.string.feature_app_settings_name_google_privacy,
                       R.string.feature_app_settings_description_google_privacy,
                       true, false),
        ;

        private final int _nameId;
        private final int _descriptionId;
        private final boolean _isOnOff;
        private final boolean _hasStatus;

        SettingType(@StringRes int nameId, @StringRes int descriptionId,
                    boolean isOnOff, boolean hasStatus) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = isOnOff;
            _hasStatus = hasStatus;
        }

        @StringRes
        public final int getDescriptionId() {
            return _descriptionId;
        }

        @StringRes
        public final int getNameId() {
            return _nameId;
        }

        public final boolean hasStatus() {
            return _hasStatus;
        }

        public final boolean isOnOff() {
            return _isOnOff;
        }
    }

    /**
     * Ignores featureSupporter and dynamicSizing; getAppSettings() is called afresh for every
     * fragment built.
     */
    @Override
    public final Fragment fragmentForContainer(FeatureSupportInterface featureSupporter, boolean dynamicSizing) {
        AppSettings appSettings = getAppSettings();
        Fragment appSettingsFragment = new AppSettingsFragment();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", appSettings);
        appSettingsFragment.setArguments(arguments);

        return appSettingsFragment;
    }

    @Override
    public final void onSelected(Context host, FeatureSupportInterface featureSupporter) {
        // Builds the same fragment as fragmentForContainer but shows it only when the detail
        // display type is not EXTERNAL; otherwise nothing is shown and an error is logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            AppSettings appSettings = getAppSettings();
            Fragment appSettingsFragment = new AppSettingsFragment();
            Bundle arguments = new Bundle(1);
            arguments.putParcelable("com.quavaren.wallaby.FEATURE", appSettings);
            appSettingsFragment.setArguments(arguments);

            featureSupporter.showFeatureFragment(this, appSettingsFragment);
        } else {
            Log.e("AppSettings", "App Settings Feature cannot be used with external detail display type.");
        }
    }

    /**
     * Supplies the parcelable object passed to AppSettingsFragment under the key
     * com.quavaren.wallaby.FEATURE.
     */
    public abstract AppSettings getAppSettings();

    public final boolean _hasCredits;
    public final boolean _hasVersion;
    public boolean _addedStaticSettings = false;

    /**
     * Holds the optional settings in the order the constructor adds them; the constructor never
     * adds the push or privacy types.
     */
    public final ArrayList<SettingType> _allSettings;

    public static void broadcastSettingChange(Context context,
                                              SettingType settingType,
                                              boolean enabled) {
        // Maps true to "on" and false to "off"; getBooleanBroadcastValueForSetting reads only "on"
        // back as true.
        broadcastSettingChange(context, settingType, (enabled ? "on" : "off"));
    }

    public static void broadcastSettingChange(Context context,
                                              SettingType settingType,
                                              String parameter) {
        Intent intent = new Intent("com.quavaren.wallaby.SETTING_CHANGE");
        // Locale.US keeps the lowercase subtype independent of the device language, so sender and
        // receiver build identical strings; e.g. WEATHER_UNIT with parameter "celsius" sends type
        // vnd.quavaren.wbsetting/weather_unit and data wbsetting:celsius.
        String mime = "vnd.quavaren.wbsetting/" +
                settingType.name().toLowerCase(Locale.US);
        String uri = "wbsetting:" + parameter;
        intent.setDataAndType(Uri.parse(uri), mime);
        Log.d("AppSettings", "broadcastSettingChange: " + intent.getAction() + " " + intent.getType() + " " + intent.getDataString());
        // LocalBroadcastManager delivers only to receivers registered with it inside this process,
        // not to system-wide receivers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerSettingChangeReceiverForSetting(Context context,
                                                               SettingType settingType,
                                                               BroadcastReceiver receiver) {
        try {
            // A null settingType gives the subtype "*", which IntentFilter treats as a wildcard,
            // so the receiver hears changes to every setting.
            String settingName = (settingType != null)
                    ? settingType.name().toLowerCase(Locale.US)
                    : "*";
            String mime = "vnd.quavaren.wbsetting/" + settingName;
            IntentFilter intentFilter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE", mime);
            // The scheme must be listed because the broadcast carries a wbsetting: URI; a filter
            // with a type but no scheme only matches intents with no data or a content: or file:
            // URI.
            intentFilter.addDataScheme("wbsetting");
            Log.d("AppSettings", "registerSettingChangeReceiver: " + intentFilter.getAction(0) + " " + intentFilter.getDataType(0) + " " + intentFilter.getDataScheme(0));
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            String settingName = (settingType != null)
                    ? settingType.name().toLowerCase(Locale.US)
                    : "*";
            Log.e("AppSettings", "Bad MIME Type: " + "vnd.quavaren.wbsetting/" + settingName, e);
        }
    }

    /**
     * settingType must not be null, since its name is read unconditionally. Returns null when the
     * action differs, when the MIME type names another setting or when no data URI is present.
     * Otherwise it returns true only for "on", so "off" or a value such as "celsius" gives false.
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType settingType,
                                                             Intent settingChangeIntent) {
        String parameter = null;
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(settingChangeIntent.getAction())) {
            String mime = "vnd.quavaren.wbsetting/" +
                    settingType.name().toLowerCase(Locale.US);
            if (mime.equals(settingChangeIntent.getType())) {
                Uri uri = settingChangeIntent.getData();
                if (uri != null) {
                    // For wbsetting:on the scheme-specific part is "on", the text after the scheme
                    // and colon.
                    parameter = uri.getSchemeSpecificPart();
                }
            }
        }

        if (parameter != null) {
            return "on".equals(parameter);
        } else {
            return null;
        }
    }

    public AppSettingsCommon(int id, String name, DisplayType displayType, String imageUrl,
                             List<String> tags, String container, int sortKey,
                             DetailDisplayType detailDisplayType, int listStyle,
                             JsonObject settings) {
        // The feature type is always APP_SETTINGS; subclasses pass every other value through.
        super(id, name, FeatureType.APP_SETTINGS, displayType, imageUrl, tags, container,
              sortKey, detailDisplayType, listStyle, settings);

        _hasCredits = getSettingBoolean("quavaren_credits");
        _hasVersion = getSettingBoolean("versioning");
        // The entry count of _settings only sizes the list's initial capacity; the list starts
        // empty.
        _allSettings = new ArrayList<>(_settings.entrySet().size());

        if (getSettingBoolean("weather")) {
            _allSettings.add(SettingType.WEATHER);

            // WEATHER_UNIT is only considered inside the weather branch, so weather_unit true with
            // weather false adds neither type; with both true, WEATHER comes first.
            if (getSettingBoolean("weather_unit")) {
                _allSettings.add(SettingType.WEATHER_UNIT);
            }
        }

        // Each remaining flag adds its type independently, in the fixed order autostart,
        // remember_last, autoplay_audio, autoplay_video, playback_quality.
        if (getSettingBoolean("autostart")) {
            _allSettings.add(SettingType.AUTOSTART);
        }

        if (getSettingBoolean("remember_last")) {
            _allSettings.add(SettingType.REMEMBER_LAST_STREAM);
        }

        if (getSettingBoolean("autoplay_audio")) {
            _allSettings.add(SettingType.AUTOPLAY_AUDIO);
        }

        if (getSettingBoolean("autoplay_video")) {
            _allSettings.add(SettingType.AUTOPLAY_VIDEO);
        }

        if (getSettingBoolean("playback_quality")) {
            _allSettings.add(SettingType.PLAYBACK_QUALITY);
        }
    }
}
