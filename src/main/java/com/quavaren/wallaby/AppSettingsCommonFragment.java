/*
 * Shows the app settings screen as a list of setting rows and keeps each row in step with stored
 * preferences and with setting-change broadcasts. onAttach reads the feature from the arguments,
 * opens the preferences and builds the label tables. onViewCreated then builds the row list and
 * the _settingValues map of what each row shows. SettingsAdapter draws each row from that map as a
 * switch, a value with an arrow, or a Celsius/Fahrenheit toggle group. User changes reach
 * onCheckedChanged, onButtonChecked or onListItemSelected, which write the preference, update the
 * map and broadcast the change, while _settingChangedReceiver applies changes broadcast elsewhere
 * between onStart and onStop.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.databinding.FragmentAppSettingsBinding;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.talvetix.view.ListDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The host activity must implement FeatureSupportInterface, and subclasses supply the
 * push-subscription behaviour through three abstract methods. The fragment itself is the single
 * listener for row switches, list clicks, dialog choices and the weather toggle group.
 */
abstract class AppSettingsCommonFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, ListDialogFragment.ListDialogFragmentListener, ListDialogFragment.ListDialogFragmentMultiChoiceListener, MaterialButtonToggleGroup.OnButtonCheckedListener {
    /**
     * Opened in onAttach as the private "settings" file; every setting key below is read and
     * written through it.
     */
    public SharedPreferences _sharedPreferences;
    /**
     * Parcelled in the arguments; supplies colours, title and credit flags, and the _allSettings
     * list that onViewCreated extends once.
     */
    public AppSettings _feature;

    /**
     * The attached context, cast in onAttach; gives push, analytics and weather-unit defaults.
     */
    public FeatureSupportInterface _featureSupport;

    /**
     * Short labels shown as a row's value, keyed by stream quality.
     */
    public HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
    /**
     * Long labels for the quality dialog; index order 0 default, 1 high, 2 low must match the
     * switch in onListItemSelected.
     */
    public String[] _playbackQualityOptions;
    /**
     * Index 0 holds the Celsius label and index 1 the Fahrenheit label; rows compare these strings
     * with _settingValues to pick the checked button.
     */
    public String[] _weatherUnits;
    public FragmentAppSettingsBinding binding;
    public SettingsAdapter _adapter;
    /**
     * Display state per setting: for on/off rows, any stored value means checked ("on" is stored)
     * and no entry means off; other rows store the label to show. Rebuilt from preferences in
     * onViewCreated.
     */
    public HashMap<AppSettingsCommon.SettingType, String> _settingValues;
    /**
     * Set just before each outgoing broadcast so the receiver can drop the matching echo; the
     * receiver clears it on the next broadcast it gets.
     */
    public AppSettingsCommon.SettingType _lastBroadcastType;

    /**
     * Renders the setting types in two row layouts and can take the push-subscription row out of
     * the list and put it back at the same position.
     */
    public class SettingsAdapter extends ArrayAdapter<AppSettingsCommon.SettingType> {
        /**
         * -1 while the subscription row is in the list or has not been hidden yet; otherwise the
         * position it was removed from, used to reinsert it.
         */
        public int _pushSubscriptionIndex = -1;

        public final LayoutInflater _inflater = LayoutInflater.from(getContext());
        /**
         * True only for an AppSettingsFragment; picks which subscription type is hidden and shown.
         */
        public final boolean pushSubscriptionsWithStatus =
            AppSettingsCommonFragment.this instanceof AppSettingsFragment;

        public SettingsAdapter() {
            // Layout id 0 is passed because getView never calls the superclass and always inflates
            // its own layouts.
            super(AppSettingsCommonFragment.this.requireContext(), 0);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep weather-unit rows and standard rows in separate recycle pools,
            // so a recycled convertView always has the layout its branch expects.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) == AppSettingsCommon.SettingType.WEATHER_UNIT ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            AppSettingsCommon.SettingType type = getItem(position);
            if (type == AppSettingsCommon.SettingType.WEATHER_UNIT) {
                MaterialButtonToggleGroup toggleGroup;
                int id;
                // Colours and the listener are applied only when a row is inflated; recycled rows
                // keep them, so a second listener is never added.
                if (view == null) {
                    view = _inflater.inflate(R.layout.settings_weather_unit_item, parent, false);
                    FeatureColors colors = _feature._colors;
                    int foregroundColor = colors._foreground;
                    int highlightColor = colors._highlight;
                    ((TextView) view.findViewById(R.id.settingsItemName)).setTextColor(foregroundColor);
                    ((TextView) view.findViewById(R.id.settingsItemDescription)).setTextColor(foregroundColor);
                    // The first state set that matches wins: checked buttons get the highlight
                    // stroke, all others the foreground colour at 12% alpha.
                    ColorStateList materialButtonStrokes = new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[0]
                    }, new int[]{
                            highlightColor,
                            FeatureColors.applyAlphaToColor(foregroundColor, 0.12F)
                    });
                    // Checked buttons get a highlight fill at 8% alpha; unchecked ones are
                    // transparent.
                    ColorStateList materialButtonFills = new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[0]
                    }, new int[]{
                            FeatureColors.applyAlphaToColor(highlightColor, 0.08F),
                            Color.TRANSPARENT
                    });
                    MaterialButton celsiusButton = view.findViewById(R.id.settingsItemToggleCelsius);
                    MaterialButton farenheitButton = view.findViewById(R.id.settingsItemToggleFarenheit);
                    celsiusButton.setStrokeColor(materialButtonStrokes);
                    celsiusButton.setBackgroundTintList(materialButtonFills);
                    celsiusButton.setTextColor(highlightColor);
                    farenheitButton.setStrokeColor(materialButtonStrokes);
                    farenheitButton.setBackgroundTintList(materialButtonFills);
                    farenheitButton.setTextColor(highlightColor);
                    toggleGroup = view.findViewById(R.id.settingsItemToggleGroup);
                    toggleGroup.addOnButtonCheckedListener(AppSettingsCommonFragment.this);
                } else {
                    toggleGroup = view.findViewById(R.id.settingsItemToggleGroup);
                }
                // Celsius is checked only when the stored label equals _weatherUnits[0]; any other
                // value, null included, checks Fahrenheit.
                id = (_weatherUnits[0].equals(_settingValues.get(type))) ?
                        R.id.settingsItemToggleCelsius :
                        R.id.settingsItemToggleFarenheit;
                // If this reaches onButtonChecked, that method does nothing because the stored
                // label already matches the checked button.
                toggleGroup.check(id);
                return view;
            }
            Holder h;
            if (view == null) {
                view = _inflater.inflate(R.layout.settings_list_item, parent, false);
            }

            Feature feature = _feature;
            // A Holder tag caches the view lookups and marks the row as already styled, so colours
            // and the listener are applied only once per view.
            if (view.getTag() instanceof Holder) {
                h = (Holder) view.getTag();
            } else {
                h = new Holder();
                h.name = view.findViewById(R.id.settingsItemName);
                h.description = view.findViewById(R.id.settingsItemDescription);
                h.status = view.findViewById(R.id.settingsItemStatus);
                h.toggle = view.findViewById(R.id.settingsItemToggleLayout);
                h.value = view.findViewById(R.id.settingsItemValue);
                h.arrow = view.findViewById(R.id.settingsItemNextArrow);

                FeatureColors colors = feature._colors;
                int foregroundColor = colors._foreground;
                h.name.setTextColor(foregroundColor);
                h.description.setTextColor(foregroundColor);
                h.status.setTextColor(foregroundColor);
                h.value.setTextColor(colors._highlight);
                h.arrow.setImageTintList(ColorStateList.valueOf(foregroundColor));
                // disabled thumb color uses the theme's disabled alpha
                Resources.Theme theme = view.getContext().getTheme();
                // A shared TypedValue receives the theme's disabled alpha; it is read right away
                // in the thumb colours below.
                TypedValue disabledAlpha = FeatureColors.TYPED_VALUE;
                theme.resolveAttribute(android.R.attr.disabledAlpha, disabledAlpha, true);
                // The disabled state comes first so it wins over checked: disabled thumbs use the
                // normal button colour at the theme's disabled alpha, checked thumbs the
                // highlight, and all others the normal button colour.
                h.toggle.setThumbTintList(new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{android.R.attr.state_checked},
                                new int[0]
                        },
                        new int[]{
                                FeatureColors.applyAlphaToColor(colors._buttonNormal, disabledAlpha.getFloat()),
                                colors._highlight,
                                colors._buttonNormal
                        }
                ));
                int highlight = colors._highlight;
                // Track alphas: 10% foreground when disabled, 30% highlight when checked, 30%
                // foreground otherwise.
                h.toggle.setTrackTintList(new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[]{android.R.attr.state_checked},
                                new int[0]
                        },
                        new int[]{
                                FeatureColors.applyAlphaToColor(colors._foreground, 0.1F),
                                FeatureColors.applyAlphaToColor(highlight, 0.3F),
                                FeatureColors.applyAlphaToColor(colors._foreground, 0.3F),
                        }
                ));
                // Every switch shares this listener; the setting type put in the switch's tag
                // during binding tells onCheckedChanged which setting changed.
                h.toggle.setOnCheckedChangeListener(AppSettingsCommonFragment.this);
                // The switch is not focusable, so a tap on the row still reaches the list's item
                // click listener.
                h.toggle.setFocusable(false);
                h.toggle.setFocusableInTouchMode(false);
                view.setTag(h);
            }
            // A null item leaves the row with whatever text it had before.
            if (type != null) {
                h.name.setText(type.getNameId());
                h.description.setText(type.getDescriptionId());
                final boolean isOnOff = type.isOnOff();
                final ImageView arrow = h.arrow;
                final TextView value = h.value;
                final SwitchMaterial toggle = h.toggle;
                if (isOnOff) {
                    arrow.setVisibility(View.GONE);
                    value.setVisibility(View.GONE);
                    toggle.setVisibility(View.VISIBLE);
                    // The tag is set before setChecked so that any callback it fires sees this
                    // row's type; onCheckedChanged then returns early because the state equals the
                    // map.
                    toggle.setTag(type);
                    toggle.setChecked(_settingValues.get(type) != null);
                } else {
                    arrow.setVisibility(View.VISIBLE);
                    value.setVisibility(View.VISIBLE);
                    toggle.setVisibility(View.GONE);
                    // Non-switch rows show the stored label; a missing entry shows empty text.
                    value.setText(_settingValues.get(type));
                }

                final boolean hasStatus = type.hasStatus();

                final TextView status = h.status;
                if (hasStatus) {
                    status.setVisibility(View.VISIBLE);
                    // The status view is handed to the subclass hook for rows with a status and
                    // detached with null otherwise, so a recycled view is not left tied to an
                    // earlier type.
                    connectStatusViewForSettingType(status, type);
                }
                else {
                    status.setVisibility(View.GONE);
                    connectStatusViewForSettingType(status, null);
                }
            }
            return view;
        }

        /**
         * Acts only when the row is not already hidden. If the type is not in the list,
         * getPosition gives -1, nothing is removed and the index stays -1. Example: with the row
         * at position 1, the index becomes 1 and the row is removed.
         */
        public void hidePushSubscriptions() {
            if (_pushSubscriptionIndex == -1) {
                AppSettingsCommon.SettingType pushSubscriptionType =
                    pushSubscriptionsWithStatus ?
                        AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS :
                        AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS;
                _pushSubscriptionIndex = getPosition(pushSubscriptionType);
                if (_pushSubscriptionIndex >= 0) {
                    remove(pushSubscriptionType);
                }
            }
        }

        /**
         * Reinserts the row at the remembered position, for example 1, then resets the index to -1
         * so a second call does nothing.
         */
        public void showPushSubscriptions() {
            if (_pushSubscriptionIndex >= 0) {
                AppSettingsCommon.SettingType pushSubscriptionType =
                    pushSubscriptionsWithStatus ?
                        AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS :
                        AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS;
                insert(pushSubscriptionType, _pushSubscriptionIndex);
                _pushSubscriptionIndex = -1;
            }
        }
    }

    /**
     * Row views found once and kept as the row view's tag.
     */
    public static class Holder {
        public TextView name;
        public TextView description;
        public TextView status;
        public SwitchMaterial toggle;
        public TextView value;
        public ImageView arrow;
    }

    /**
     * Returns null when the fragment is detached or the package lookup fails; otherwise formats
     * the app name, versionName, versionCode and the library version text.
     */
    public final String getVersionString() {
        if (getContext() != null) {
            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                return getString(R.string.feature_app_settings_version_format,
                        getString(R.string.app_name),
                        packageInfo.versionName,
                        packageInfo.versionCode,
                        getString(
                                R.string.wallaby_library_version_format,
                                getString(R.string.wallaby_version_code)
                        )
                );
            } catch (PackageManager.NameNotFoundException e) {
                // nothing to do
            }
        }
        return null;
    }

    /**
     * Registered as a field initializer, so it exists before the fragment reaches STARTED, as
     * registerForActivityResult requires. The grant result becomes the push-enabled flag, so a
     * denial turns push messaging off, and a grant calls the subclass's showPushSubscriptions.
     */
    public final ActivityResultLauncher<String> requestNotificationPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (_featureSupport.hasPushMessaging()) {
                _featureSupport.setPushMessagingEnabled(isGranted);
                if (isGranted) {
                    showPushSubscriptions();
                }
            }
        });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // context.
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface");
        }
        // Arguments are required; the feature is read from the parcelable under the FEATURE key.
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("missing arguments");
        }
        _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The label tables are built here because getString needs an attached fragment, and every
        // later callback reads them.
        _playbackQualityValues = new HashMap<>(3);
        _playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT, getString(R.string.playback_quality_default_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low_short));
        _playbackQualityOptions = new String[3];
        _playbackQualityOptions[0] = getString(R.string.playback_quality_default_long);
        _playbackQualityOptions[1] = getString(R.string.playback_quality_high_long);
        _playbackQualityOptions[2] = getString(R.string.playback_quality_low_long);
        _weatherUnits = new String[2];
        _weatherUnits[0] = getString(R.string.feature_app_settings_weather_unit_c);
        _weatherUnits[1] = getString(R.string.feature_app_settings_weather_unit_f);
    }

    public abstract void initializePush();
    public abstract void showPushSubscriptions();
    public abstract boolean canShowPushSubscriptions();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAppSettingsBinding.inflate(inflater, container, false);
        View.OnClickListener listener;

        // The root consumes every touch so that touches do not pass through to views beneath the
        // screen.
        binding.getRoot().setOnTouchListener((v, event) -> true);

        FeatureColors colors = _feature._colors;
        binding.getRoot().setBackgroundColor(colors._titleBackground);
        if (_feature._showTitle) {
            binding.appSettingsTitle.setTextColor(colors._titleText);
            binding.appSettingsTitle.setText(_feature._name);
            // The title sits at the bottom, either start-aligned or centred, as the feature
            // chooses.
            binding.appSettingsTitle.setGravity(Gravity.BOTTOM | (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            binding.appSettingsTitle.setVisibility(View.GONE);
        }
        // The version row appears only when the feature asks for it and the string is non-empty;
        // the divider is hidden when either the version or the credits are hidden.
        String versionString = getVersionString();
        if (_feature._hasVersion && !TextUtils.isEmpty(versionString)) {
            binding.appSettingsVersion.setTextColor(colors._titleText);
            binding.appSettingsVersion.setText(versionString);
        } else {
            binding.appSettingsVersion.setVisibility(View.GONE);
            binding.appSettingsDivider.setVisibility(View.GONE);
        }
        if (_feature._hasCredits) {
            binding.appSettingsCreatedBy.setTextColor(colors._titleText);
        } else {
            binding.appSettingsCreatedBy.setVisibility(View.GONE);
            binding.appSettingsLogo.setVisibility(View.GONE);
            binding.appSettingsDivider.setVisibility(View.GONE);
        }
        binding.appSettingsList.setOnItemClickListener(this);
        binding.appSettingsList.setBackgroundColor(colors._background);
        // Alpha 51 of 255 applied to the title text colour.
        binding.appSettingsDivider.setBackgroundColor(Color.argb(51, Color.red(colors._titleText), Color.green(colors._titleText), Color.blue(colors._titleText)));
        Resources res = getResources();
        // When the list and title backgrounds match, the divider uses a translucent foreground color instead.
        ColorDrawable divider = new ColorDrawable(colors._background.equals(colors._titleBackground) ?
            Color.argb(51, Color.red(colors._foreground), Color.green(colors._foreground), Color.blue(colors._foreground)) :
            colors._titleBackground);
        binding.appSettingsList.setDivider(divider);
        binding.appSettingsList.setDividerHeight(res.getDimensionPixelSize(R.dimen.feature_app_settings_divider_height));
        // The credits text and the logo share one click listener.
        binding.appSettingsCreatedBy.setOnClickListener(listener = v -> onCreditsClick());
        binding.appSettingsLogo.setOnClickListener(listener);
        return binding.getRoot();
    }

    public void onCreditsClick() {
        // Opens a chooser for a mailto intent. The subject carries the app name and the body
        // carries the version ("x.x" when it is null), the OS release, the device model and the
        // build ID.
        Intent testEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feature_app_settings_email)));
        testEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_app_settings_email_subject_format, getString(R.string.app_name)));
        String versionName = getVersionString();
        testEmail.putExtra(Intent.EXTRA_TEXT, getString(R.string.feature_app_settings_email_message_format, versionName == null ? "x.x" : versionName, Build.VERSION.RELEASE, Build.MODEL, Build.ID));
        startActivityForResult(Intent.createChooser(testEmail, getString(R.string.feature_send_email_choose)), 7374);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding releases the views; any code that reads binding after this point
        // must expect null.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subclass's push setup runs before the list and its values are built.
        initializePush();
        _adapter = new SettingsAdapter();
        AppSettings feature = _feature;
        ArrayList<AppSettingsCommon.SettingType> settings = feature._allSettings;
        // push and analytics entries are added to the feature's settings only once
        if (!feature._addedStaticSettings) {
            if (_featureSupport.hasPushMessaging()) {
                settings.add(0, AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS);
                if (feature.hasSubscriptions(_featureSupport)) {
                    settings.add(1, AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS);
                }
            }
            if (_featureSupport.getApiOfType(ApiType.GOOGLE_ANALYTICS) != null) {
                settings.add(AppSettingsCommon.SettingType.GOOGLE_PRIVACY);
            }
            feature._addedStaticSettings = true;
        }
        _adapter.clear();
        if (settings != null) {
            _adapter.addAll(settings);
        }
        // The map is rebuilt from preferences every time the view is created, so rows reflect
        // changes made while the view was gone.
        _settingValues = new HashMap<>(_adapter.getCount());
        for (int i = 0; i < _adapter.getCount(); i++) {
            AppSettingsCommon.SettingType type = _adapter.getItem(i);
            // A null entry throws here; types without a case get no value and show as off or with
            // empty text.
            switch (Objects.requireNonNull(type)) {
                case AUTOSTART:
                    // Autostart, remember-last-stream and weather default to on when unset; both
                    // autoplay settings default to off.
                    if (_sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOSTART, "on");
                    }
                    break;
                case REMEMBER_LAST_STREAM:
                    if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
                        _settingValues.put(AppSettingsCommon.SettingType.REMEMBER_LAST_STREAM, "on");
                    }
                    break;
                case PLAYBACK_QUALITY:
                    // The stored string must be a StreamQuality constant name, the form
                    // onListItemSelected writes; when unset it is "DEFAULT".
                    _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(AudioPlayer.StreamQuality.valueOf(_sharedPreferences.getString("com.quavaren.wallaby.STREAM_QUALITY", "DEFAULT"))));
                    break;
                case AUTOPLAY_AUDIO:
                    if (_sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, "on");
                    }
                    break;
                case AUTOPLAY_VIDEO:
                    if (_sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false)) {
                        _settingValues.put(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, "on");
                    }
                    break;
                case GOOGLE_PRIVACY:
                    // Stored as an opt-out, so the row shows on when the user has not opted out.
                    boolean analyticsOptedOut = _sharedPreferences.getBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", false);
                    if (!analyticsOptedOut) {
                        _settingValues.put(AppSettingsCommon.SettingType.GOOGLE_PRIVACY, "on");
                    }
                    break;
                case WEATHER:
                    if (_sharedPreferences.getBoolean("com.quavaren.wallaby.WEATHER_ENABLED", true)) {
                        _settingValues.put(AppSettingsCommon.SettingType.WEATHER, "on");
                    }
                    break;
                case WEATHER_UNIT:
                    // WEATHER_CELSIUS defaults to the host's default unit; true selects
                    // _weatherUnits[0] (Celsius) and false selects index 1.
                    _settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT, this._weatherUnits[!_sharedPreferences.getBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", _featureSupport.isDefaultWeatherUnitCelcius()) ? 1 : 0]);
                    break;
                case PUSH_NOTIFICATIONS:
                    if (_featureSupport.isPushMessagingEnabled()) {
                        _settingValues.put(AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS, "on");
                    }
                    break;
                case PUSH_SUBSCRIPTIONS:
                    // The label is stored under the type that matches this subclass, not always
                    // under the case's own type.
                    _settingValues.put((this instanceof AppSettingsFragment) ? AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS : AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS,
                            getString(R.string.feature_app_settings_push_subscriptions_value));
                    break;
            }
        }
        // The subscription row starts out hidden and its position is remembered, so
        // showPushSubscriptions can put it back in the same place.
        _adapter.hidePushSubscriptions();
        binding.appSettingsList.setAdapter(_adapter);

        // On API 33 and up, when push is enabled but notification permission is missing, the
        // permission is requested; the launcher callback handles the answer.
        if (_featureSupport.hasPushMessaging() &&
            _featureSupport.isPushMessagingEnabled() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
        AppSettingsCommon.SettingType type = _adapter.getItem(row);
        switch (Objects.requireNonNull(type)) {
            case PUSH_SUBSCRIPTIONS:
            case PUSH_SUBSCRIPTIONS_WITH_STATUS:
                showPushSubscriptions();
                break;
            // Clicks on the row itself are ignored; the toggle group reports through
            // onButtonChecked.
            case WEATHER_UNIT:
                // do nothing; these are handled by sub-views
                break;
            case PLAYBACK_QUALITY:
                // The dialog lists the long labels; the choice comes back through
                // onListItemSelected because this fragment is its listener.
                ListDialogFragment modeDialog = ListDialogFragment.newInstance(R.string.playback_quality_prompt, _playbackQualityOptions);
                modeDialog._listener = this;
                modeDialog.show(getChildFragmentManager(), "list");
                break;
        }
    }

    @Override
    public void onListItemSelected(ListDialogFragment fragment, int which) {
        // Dialog index 1 maps to HIGH and 2 to LOW; 0 and any other index map to DEFAULT.
        AudioPlayer.StreamQuality streamQuality;
        switch (which) {
            case 1:
                streamQuality = AudioPlayer.StreamQuality.HIGH;
                break;
            case 2:
                streamQuality = AudioPlayer.StreamQuality.LOW;
                break;
            case 0:
            default:
                streamQuality = AudioPlayer.StreamQuality.DEFAULT;
        }
        // The quality is persisted by constant name, the row label is updated, and the change is
        // broadcast; the marker is set first so the receiver ignores the echo.
        _sharedPreferences.edit().putString("com.quavaren.wallaby.STREAM_QUALITY", streamQuality.name()).apply();
        _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(streamQuality));
        _adapter.notifyDataSetChanged();
        _lastBroadcastType = AppSettingsCommon.SettingType.PLAYBACK_QUALITY;
        AppSettingsCommon.broadcastSettingChange(getContext(), AppSettingsCommon.SettingType.PLAYBACK_QUALITY, streamQuality.name());
    }

    /**
     * Hook for subclasses; a null type means the view should show no status.
     */
    public void connectStatusViewForSettingType(TextView status, AppSettingsCommon.SettingType type) {
        // do nothing
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only switches tagged with a setting type are handled.
        if (buttonView.getTag() instanceof AppSettingsCommon.SettingType) {
            AppSettingsCommon.SettingType type = (AppSettingsCommon.SettingType) buttonView.getTag();
            // Example: binding a row whose map holds "on" checks the switch; isChecked is true and
            // the map has an entry, so nothing is written or broadcast.
            if (isChecked == (_settingValues.get(type) != null)) {
                return; // the list showing the kept value, not a change
            }
            // The map changes before the preference write, so any rebinding triggered below
            // already shows the new state.
            if (isChecked) {
                _settingValues.put(type, "on");
            } else {
                _settingValues.remove(type);
            }
            switch (type) {
                case AUTOSTART:
                    _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", isChecked).apply();
                    break;
                case REMEMBER_LAST_STREAM:
                    _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", isChecked).apply();
                    break;
                case AUTOPLAY_AUDIO:
                    _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", isChecked).apply();
                    break;
                case AUTOPLAY_VIDEO:
                    _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", isChecked).apply();
                    break;
                case GOOGLE_PRIVACY:
                    Context context = getContext();
                    // Stored inverted as an opt-out, and applied to Google Analytics at once.
                    _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", !isChecked).apply();
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                    analytics.setAppOptOut(!isChecked);
                    break;
                case WEATHER:
                    _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.WEATHER_ENABLED", isChecked).apply();
                    break;
                case PUSH_NOTIFICATIONS:
                    // The flag is stored first. On API 33 and up a missing permission triggers a
                    // request whose result can overwrite that flag. The subscription row is shown
                    // only when the subclass allows it and is hidden when push is turned off.
                    _featureSupport.setPushMessagingEnabled(isChecked);
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(
                                requireContext(),
                                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                            ) {
                                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            }
                        }

                        if (canShowPushSubscriptions()) {
                            _adapter.showPushSubscriptions();
                        }
                    }
                    else {
                        _adapter.hidePushSubscriptions();
                    }
                    break;
            }
            // Every handled switch change is broadcast with its boolean, including types with no
            // preference case above.
            _lastBroadcastType = type;
            AppSettingsCommon.broadcastSettingChange(getContext(), type, isChecked);
        }
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        Log.d("AppSettings", "on button checked listener: " +
                (checkedId == R.id.settingsItemToggleCelsius ? "celsius" : "farenheit") +
                " checked = " + isChecked
        );
        // Acts only for the newly checked button, and only when its label differs from the stored
        // one. Example: the stored label is Celsius and the user taps Fahrenheit, so index 1
        // differs; WEATHER_CELSIUS becomes false and the Fahrenheit label is stored. The
        // unchecked-button callback (isChecked false) is ignored.
        if (isChecked && !_weatherUnits[checkedId == R.id.settingsItemToggleCelsius ? 0 : 1].equals(_settingValues.get(AppSettingsCommon.SettingType.WEATHER_UNIT))) {
            final boolean isCelsius = checkedId == R.id.settingsItemToggleCelsius;

            _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", isCelsius).apply();
            _settingValues.put(AppSettingsCommon.SettingType.WEATHER_UNIT, _weatherUnits[!isCelsius ? 1 : 0]);
            _adapter.notifyDataSetChanged();
            _lastBroadcastType = AppSettingsCommon.SettingType.WEATHER_UNIT;
            AppSettingsCommon.broadcastSettingChange(getContext(), AppSettingsCommon.SettingType.WEATHER_UNIT, isCelsius);
        }
    }

    /**
     * Applies setting changes broadcast by others to the map and refreshes the list; it does not
     * write preferences.
     */
    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the SETTING_CHANGE action is read, and it names the setting through the
            // intent's MIME type.
            String mimeType = "com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction()) ? intent.getType() : null;
            AppSettingsCommon.SettingType changedSetting = null;
            if (mimeType != null) {
                try {
                    // The text after the first 23 characters is upper-cased with Locale.US, so the
                    // device locale cannot change the letters; a name that matches no SettingType
                    // is logged and ignored.
                    changedSetting = AppSettingsCommon.SettingType.valueOf(mimeType.substring(23).toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    Log.e("AppSettings", "Got bad MIME type: " + mimeType, e);
                }
            }
            if (changedSetting == null) {
                return;
            }
            // The first incoming broadcast of the type this fragment last sent is its own echo and
            // is dropped; a broadcast of any other type also clears the marker.
            if (changedSetting == _lastBroadcastType) {
                _lastBroadcastType = null;
                return;
            }
            _lastBroadcastType = null;

            // the new value carried in the intent data, or null if there is none
            String schemeSpecificPart = "com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction()) && intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            Boolean enabled = null;
            String playbackQuality = null;
            switch (changedSetting) {
                case AUTOSTART:
                case REMEMBER_LAST_STREAM:
                case AUTOPLAY_AUDIO:
                case AUTOPLAY_VIDEO:
                case GOOGLE_PRIVACY:
                case WEATHER:
                    // "on" means enabled and any other text means disabled; with no data the value
                    // stays null and nothing changes.
                    enabled = schemeSpecificPart == null ? null : "on".equals(schemeSpecificPart);
                    break;
                case PUSH_NOTIFICATIONS:
                    enabled = schemeSpecificPart == null ? null : "on".equals(schemeSpecificPart);
                    // Push changes update the map and the subscription row here, then return so
                    // the shared update below does not run a second time.
                    if (enabled != null && _settingValues != null) {
                        if (enabled) {
                            _settingValues.put(changedSetting, "on");
                            if (_adapter != null && canShowPushSubscriptions()) {
                                _adapter.showPushSubscriptions();
                            }
                        }
                        else {
                            _settingValues.remove(changedSetting);
                            if (_adapter != null) {
                                _adapter.hidePushSubscriptions();
                            }
                        }
                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                case PLAYBACK_QUALITY:
                    // The data carries a StreamQuality constant name.
                    playbackQuality = schemeSpecificPart;
                    break;
                default:
                    // Other types, such as WEATHER_UNIT, are ignored.
                    return;
            }
            // Fields may still be unset, so each is checked; the list refreshes only when there is
            // a value to apply.
            if (_settingValues != null && (enabled != null || (playbackQuality != null && _playbackQualityValues != null))) {
                if (enabled != null) {
                    if (enabled) {
                        _settingValues.put(changedSetting, "on");
                    } else {
                        _settingValues.remove(changedSetting);
                    }
                } else if (playbackQuality != null) {
                    try {
                        // A name that matches no StreamQuality is logged, and the method returns
                        // without refreshing.
                        AudioPlayer.StreamQuality streamQuality = AudioPlayer.StreamQuality.valueOf(playbackQuality);
                        _settingValues.put(AppSettingsCommon.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(streamQuality));
                    } catch (IllegalArgumentException e) {
                        Log.e("AppSettingsFragment", "Bad Playback Quality Type: " + playbackQuality, e);
                        return;
                    }
                }
                if (_adapter != null) {
                    _adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts sent while the fragment is stopped
        // are not received.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(getContext(), null, _settingChangedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_settingChangedReceiver);
    }
}
