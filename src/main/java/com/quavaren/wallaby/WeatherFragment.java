/*
 * Shows local weather: it gets one device location from the fused location provider, puts its
 * coordinates into a weather API URL, fetches JSON with Volley and renders it in a compact or
 * full-menu layout. Control runs from enableWeather, onActivityResult or the timed refresh into
 * updateLocation, then continueLocationUpdate for permissions and a settings check, then
 * onLocationChanged for the request, and through onResponse or onErrorResponse into updateDisplay,
 * which schedules the next refresh. The cached _lastResponse and _isUnitCelsius let a unit change
 * re-render without a new request. Settings broadcasts keep the enabled flag and unit in step with
 * other screens. The host context must implement VolleyProvider and PlayServicesSupportProvider.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.Arrays;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both Volley listener interfaces itself, so each weather request passes this fragment
 * as its success and error listener.
 */
public class WeatherFragment extends Fragment implements Response.Listener, Response.ErrorListener {
    private static final String TAG = "WeatherFragment";

    /**
     * Bundle key that carries _isResolvingError across fragment recreation.
     */
    private static final String KEY_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";
    private static final int REQUEST_PERMISSION = 246;
    /**
     * Shared by the Play Services error dialog and the location-settings resolution, so both
     * results reach the same branch of onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 20149;

    private static final String ARG_TEXT_COLOR = "com.quavaren.wallaby.TEXT_COLOR";
    private static final String ARG_CELSIUS_ENABLED = "com.quavaren.wallaby.APP_SETTING_CELSIUS";
    /**
     * Argument that picks the full-menu layout instead of the compact one.
     */
    public static final String ARG_FULL_MENU = "com.quavaren.wallaby.FULL_MENU";

    private static final String PREF_FILENAME = "settings";
    private static final String PREF_WEATHER_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
    /**
     * Stored unit choice. When present it overrides the ARG_CELSIUS_ENABLED argument.
     */
    private static final String PREF_WEATHER_IS_CELSIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";

    /**
     * Location permissions this app declares in its manifest, found in onAttach. Null when none
     * are declared, which makes continueLocationUpdate return without doing anything.
     */
    private String[] _locationPermission;

    private TextView _turnOnButton;
    private View _content;
    private TextView _date;
    private View _progress;
    private NetworkImageView _image;
    private TextView _temperature;
    private TextView _status;
    private ImageView _divider;

    private String _apiKey;
    private String _endpointFormat;
    private String _imageLinkFormat;
    private String _temperatureFormat;
    private String _temperatureFormatCelsius;

    private boolean _isUnitCelsius;

    /**
     * Once set to true it stays true, so Play Services is checked again only while it has not yet
     * been found available.
     */
    private boolean _isPlayServicesAvailable = false;
    private int _playServicesResultCode = 0;
    /**
     * Set while the location-settings resolution screen is open and cleared when its result
     * arrives. It is saved and restored across recreation.
     */
    private boolean _isResolvingError = false;

    private long _lastLocationUpdate = 0;

    private VolleyProvider _volleyProvider;

    /**
     * The request in flight, kept so that a newer location or onPause can cancel it before its
     * response is delivered.
     */
    private JsonObjectRequest _request;

    private SharedPreferences _sharedPreferences;

    /**
     * Set when the permission request is denied. onResume consumes it, since the Snackbar needs a
     * resumed view.
     */
    private boolean _wasPermissionDenied;

    /**
     * Main-looper handler for the periodic refresh. The runnable is kept in one field so
     * removeCallbacks in onPause matches what updateDisplay posted.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _updateRunnable = this::updateLocation;

    /**
     * Raised just before this fragment broadcasts a setting change, so _settingChangedReceiver
     * drops its own echo once and then clears it.
     */
    private boolean _broadcastingSettingChange;

    private PlayServicesSupportProvider _playServicesSupportProvider;
    public boolean fullMenu;
    private TextView weatherSymbol;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts throw ClassCastException if the host does not implement these interfaces.
        _volleyProvider = (VolleyProvider) context;
        this._playServicesSupportProvider = (PlayServicesSupportProvider) context;
        _endpointFormat = getString(R.string.weather_api_endpoint_format);
        _apiKey = getString(R.string.settings_weather_api_key);
        _imageLinkFormat = getString(R.string.weather_image_link_format);
        _temperatureFormat = getString(R.string.weather_temperature_format);
        _temperatureFormatCelsius = getString(R.string.weather_temperature_celsius_format);

        _sharedPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        Bundle arguments = getArguments();
        // The preference wins when it exists. For example, with no stored value and the argument
        // set to true, Celsius is used; with a stored false, Fahrenheit is used whatever the
        // argument says.
        _isUnitCelsius = _sharedPreferences.getBoolean(PREF_WEATHER_IS_CELSIUS, arguments != null && arguments.getBoolean(ARG_CELSIUS_ENABLED));

        // the full menu layout shows more than just the icon
        fullMenu = arguments != null && arguments.getBoolean(ARG_FULL_MENU, false);

        // Scans the permissions requested in the manifest so that only declared location
        // permissions are ever asked for at runtime.
        boolean fineExists = false;
        boolean coarseExists = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String permission : permissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        fineExists = true;
                    } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                        coarseExists = true;
                    }
                }
            }
        } catch (Exception e) {
            // On failure both flags stay false, so _locationPermission becomes null and no
            // location is ever requested.
            Log.e(TAG, "Exception while checking for permissions: " + e.getMessage(), e);
        }
        // For example, if both are declared the array is [fine, coarse]; if only coarse is
        // declared it holds coarse alone.
        if (fineExists) {
            if (coarseExists) {
                _locationPermission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            } else {
                _locationPermission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            }
        } else if (coarseExists) {
            _locationPermission = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            _locationPermission = null;
        }
        Log.d(TAG, "location permission requested: " + Arrays.toString(_locationPermission));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the resolution flag written by onSaveInstanceState.
        if (savedInstanceState != null) {
            _isResolvingError = savedInstanceState.getBoolean(KEY_RESOLVING_ERROR);
        }

        int layoutId = fullMenu ? R.layout.fragment_weather_full_menu : R.layout.fragment_weather;

        View view = inflater.inflate(layoutId, container, false);
        // Returning true consumes every touch, so taps on this panel do not pass through to views
        // underneath.
        view.setOnTouchListener((v, event) -> true);
        _turnOnButton = view.findViewById(R.id.weatherTurnOnButton);
        _content = view.findViewById(R.id.weatherContent);
        _date = view.findViewById(R.id.weatherDate);
        _progress = view.findViewById(R.id.weatherProgress);
        _image = view.findViewById(R.id.weatherImage);
        _temperature = view.findViewById(R.id.weatherTemperature);
        _status = view.findViewById(R.id.weatherStatus);
        _divider = view.findViewById(R.id.weatherDivider);

        // Opaque black is used only when there are no arguments. If arguments exist without the
        // key, getInt returns 0, which is transparent.
        int textColor = 0xFF000000;
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            textColor = arguments.getInt(ARG_TEXT_COLOR);
        }
        _turnOnButton.setTextColor(textColor);
        _date.setTextColor(textColor);
        _temperature.setTextColor(textColor);
        _status.setTextColor(textColor);

        // The full layout has a text weather symbol to tint. The compact layout instead gets a
        // divider drawable built in the text color.
        if (fullMenu) {
            weatherSymbol = view.findViewById(R.id.text_weather_full_symbol);
            weatherSymbol.setTextColor(textColor);
        } else {
            Drawable d = FeatureColors.createDividerDrawable(getResources(), textColor, FeatureColors.ImagePosition.NONE);
            _divider.setImageDrawable(d);
        }

        if (_turnOnButton != null) {
            // Tapping the turn-on button runs the same path as an enabling broadcast.
            _turnOnButton.setOnClickListener(view1 -> {
                enableWeather();
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // fusedLocationClient is created only here. onStop, showWeather and the location
            // methods use it without a null check, so they depend on this having run.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the result of either resolution flow. RESULT_OK retries the whole location path;
        // any other result falls back to the turn-on button.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            _isResolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                updateLocation();
            } else {
                showWeather(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_RESOLVING_ERROR, _isResolvingError);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        Context context = getContext();
        // The same receiver is registered for the weather and unit settings. The single
        // unregisterReceiver call in onStop removes it for both.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(context, AppSettingsCommon.SettingType.WEATHER, _settingChangedReceiver);
        AppSettingsCommon.registerSettingChangeReceiverForSetting(context, AppSettingsCommon.SettingType.WEATHER_UNIT, _settingChangedReceiver);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // A denial recorded in onRequestPermissionsResult turns the feature off (stored and
        // broadcast), then offers a Snackbar action that opens this app's system details screen,
        // where the permission can be granted by hand.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            disableWeather();
            Context context = getContext();
            if (context != null) {
                // The flags keep the settings screen out of history and recents and start it in
                // its own task.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addCategory(Intent.CATEGORY_DEFAULT);
                Snackbar.make(_turnOnButton, getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), Snackbar.LENGTH_LONG)
                        .setAction(R.string.weather_change_settings, v -> {
                            startActivity(intent);
                        })
                        .show();
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        Log.d(TAG, "onClosed");

        // stop the scheduled weather refresh
        _handler.removeCallbacks(_updateRunnable);

        // Cancelling keeps Volley from delivering a late response to a paused fragment.
        if (_request != null) {
            _request.cancel();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
        }
        // Drops any location fix that is still pending, so the callback does not fire after the
        // fragment stops.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases view references when the view is destroyed. Methods that touch these views
        // assume a live view.
        _turnOnButton = null;
        _content = null;
        _date = null;
        _progress = null;
        _image = null;
        _temperature = null;
        _status = null;
        _divider = null;
    }

    @Override
    public void onResponse(Object response) {
        // A parse failure falls back to the cached weather. updateDisplay still reschedules the
        // refresh even when nothing is cached.
        JSONObject responseObject = (JSONObject) response;
        Weather weather;
        try {
            weather = new Weather(responseObject);
            updateDisplay(weather);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException parsing weather data: " + e.getMessage(), e);
            updateDisplay(_lastResponse);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading weather data: " + error.getMessage(), error);
        // Network errors use the same fallback as parse errors: the last good weather is redrawn
        // and the next refresh is scheduled.
        updateDisplay(_lastResponse);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            Log.d(TAG, "onRequestPermissionsResult");
            // One grant is enough. For example, coarse granted and fine denied still continues. An
            // empty result array, as from a cancelled prompt, counts as a denial.
            if (Arrays.stream(grantResults).anyMatch(value -> value == PackageManager.PERMISSION_GRANTED)) {
                continueLocationUpdate();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    /**
     * Starts weather by user action. If system location is off it only offers the location
     * settings screen and does not retry afterwards. If Play Services is missing it shows Google's
     * resolvable error dialog, whose outcome comes back through onActivityResult.
     */
    private void enableWeather() {
        if (!isLocationEnabled()) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(0, R.string.weather_location_settings, true);
            dialog._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton() {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(settingsIntent);
                }

                @Override
                public void onAlertDialogNegativeButton() {

                }
            };
            dialog.show(getChildFragmentManager(), "alert");
        } else {
            if (!_isPlayServicesAvailable) {
                // Keeps the result code for the error dialog shown below.
                if ((_playServicesResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext(), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)) != ConnectionResult.SUCCESS) {
                    _isPlayServicesAvailable = false;
                    GoogleApiAvailability.getInstance().showErrorDialogFragment(requireActivity(), _playServicesResultCode, REQUEST_RESOLVE_ERROR, null);
                    return;
                }
                _isPlayServicesAvailable = true;
            }
            updateLocation();
        }
    }

    private void disableWeather() {
        // Stores the disabled state and raises the echo flag before broadcasting, so this
        // fragment's own receiver ignores the change.
        _sharedPreferences.edit().putBoolean(PREF_WEATHER_ENABLED, false).apply();
        _broadcastingSettingChange = true;
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.WEATHER, false);
        showWeather(false);
    }

    private void updateLocation() {
        // A missing preference counts as enabled, so weather is on until something stores false.
        if (_sharedPreferences.getBoolean(PREF_WEATHER_ENABLED, true) && isLocationEnabled()) {
            if (!_isPlayServicesAvailable) {
                // Unlike enableWeather, a failed Play Services check here hides the content
                // without a dialog, since this path also runs from the timed refresh.
                if ((_playServicesResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext(), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)) != ConnectionResult.SUCCESS) {
                    _isPlayServicesAvailable = false;
                    Log.d(TAG, "updateLocation weather off");
                    showWeather(false);
                    return;
                }
                _isPlayServicesAvailable = true;
            }

            Log.d(TAG, "updateLocation getting location");
            if (fullMenu) {
                // The pattern gives the full weekday, the standalone month name and the day of
                // month in the device locale. The compact layout shows it upper-cased.
                _date.setText(new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault()).format(new Date()));
                _status.setText(R.string.weather_getting_location_full);
            } else {
                _date.setText(new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault()).format(new Date()).toUpperCase(Locale.getDefault()));
                _status.setText(R.string.weather_getting_location);
            }
            // The spinner stays visible until updateDisplay receives non-null weather.
            _progress.setVisibility(View.VISIBLE);
            showWeather(true);

            continueLocationUpdate();
        } else {
            Log.d(TAG, "updateLocation weather off");
            showWeather(false);
        }
    }

    /**
     * Uses only the newest location in each result and ignores results that have none.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.d(TAG, "onLocationAvailability: " + locationAvailability);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d(TAG, "onLocationResult: " + locationResult);
            if (locationResult.getLastLocation() == null) {
                return;
            }
            for (Location location : locationResult.getLocations()) {
                Log.d(TAG, "onLocationResult location: " + location);
            }
            Location location = locationResult.getLastLocation();
            WeatherFragment.this.onLocationChanged(location);
        }
    };

    private FusedLocationProviderClient fusedLocationClient;

    @SuppressWarnings("ConstantConditions")
    private void continueLocationUpdate() {
        // Returns without a status change when detached or when the manifest declares no location
        // permission, so the panel keeps its "getting location" text.
        if (getContext() == null || getActivity() == null || _locationPermission == null) {
            return;
        }
        // Either a fine or a coarse grant is enough to go ahead.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // If the system asks for a rationale for any declared permission, one dialog is shown
            // and the method stops. Its positive button asks again; its negative button turns
            // weather off.
            if (_locationPermission != null && _locationPermission.length != 0) {
                for (String permission : _locationPermission) {
                    if (shouldShowRequestPermissionRationale(permission)) {
                        Log.d(TAG, "continueLocationUpdate no permission should show rationale");
                        AlertDialogFragment dialog = AlertDialogFragment.newInstance(null, getString(R.string.weather_needs_permission_format, getString(R.string.app_name)), true);
                        dialog._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
                            @Override
                            public void onAlertDialogPositiveButton() {
                                requestPermissions(_locationPermission, REQUEST_PERMISSION);
                            }

                            @Override
                            public void onAlertDialogNegativeButton() {
                                disableWeather();
                                showWeather(false);
                            }
                        };
                        dialog.show(getChildFragmentManager(), "permission rationale");
                        return;
                    }
                }
            }
            Log.d(TAG, "continueLocationUpdate no permission requesting");
            // The answer arrives in onRequestPermissionsResult, which calls back into this method
            // on a grant.
            requestPermissions(_locationPermission, REQUEST_PERMISSION);
            return;
        }

        Log.d(TAG, "continueLocationUpdate has permission");
        // Removes any earlier registration first, so only one location request is ever active on
        // this callback.
        fusedLocationClient.removeLocationUpdates(locationCallback);

        // Asks for a single balanced-power fix with 500 ms intervals. onLocationChanged also
        // removes the callback once the fix arrives.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(500);
        locationRequest.setFastestInterval(500);
        locationRequest.setNumUpdates(1);

        // Checks that device settings can satisfy this request before asking for updates.
        LocationSettingsRequest request = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();

        LocationServices.getSettingsClient(getActivity()).checkLocationSettings(request)

        .addOnCompleteListener(getActivity(), task -> {
            try {
                LocationSettingsResponse settingsResponse = task.getResult(ApiException.class);
                LocationSettingsStates states = settingsResponse.getLocationSettingsStates();
                // Missing states are treated as usable. States that say location is not usable
                // leave the request unsent.
                if (states == null || states.isLocationUsable()) {
                    Log.d(TAG, "updateLocation onResolutionResponse success");
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                }
            } catch (ApiException exception) {
                Log.d(TAG, "updateLocation onResolutionResponse: " + exception.getMessage());
                // Status codes other than the two handled here are only logged.
                switch (exception.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Ask the user to change the settings; the answer comes to onActivityResult
                        try {
                            _isResolvingError = true;
                            // Using the fragment's own startIntentSenderForResult sends the
                            // outcome to this fragment's onActivityResult under
                            // REQUEST_RESOLVE_ERROR.
                            startIntentSenderForResult(((ResolvableApiException) exception).getResolution().getIntentSender(),
                                    REQUEST_RESOLVE_ERROR, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e) {
                            showWeather(false);
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        showWeather(false);
                        break;
                }
            }
        });
    }

    /**
     * Turns one fix into a weather request. The endpoint format receives latitude, longitude and
     * the API key in that order. Any earlier request is cancelled, so only the newest location's
     * response is shown.
     */
    private void onLocationChanged(Location location) {
        Log.d(TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() + ", Age: " + (System.currentTimeMillis() - location.getTime()));
        fusedLocationClient.removeLocationUpdates(locationCallback);
        String url = String.format(Locale.getDefault(), _endpointFormat, location.getLatitude(), location.getLongitude(), _apiKey);
        Log.d(TAG, "requestWeather: " + location.getLatitude() + "," + location.getLongitude());
        if (_request != null) {
            _request.cancel();
        }
        _request = new JsonObjectRequest(url, this, this);
        // The queue comes from the host's VolleyProvider.
        _volleyProvider.getRequestQueue().add(_request);
    }

    /**
     * Reads the system LOCATION_MODE and treats anything other than off as enabled. When that
     * setting is missing, a non-empty allowed-providers string counts as enabled instead. A
     * detached fragment reports false.
     */
    private boolean isLocationEnabled() {
        if (getActivity() == null) {
            return false;
        }
        try {
            return Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            return !TextUtils.isEmpty(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }

    }

    private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction() + " " + intent.getType() + (_broadcastingSettingChange ? " (from self)" : ""));
            // Drops the first broadcast after disableWeather, which is the fragment's own change
            // coming back.
            if (_broadcastingSettingChange) {
                _broadcastingSettingChange = false;
                return;
            }

            // A null value means the intent is not about the weather setting, so the unit setting
            // is tried next.
            Boolean weatherEnabled = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.WEATHER, intent);
            if (weatherEnabled != null) {
                if (weatherEnabled) {
                    enableWeather();
                } else {
                    // Hides the content and stops location updates without writing the preference.
                    showWeather(false);
                }
            } else {
                Boolean settingUnitEnabled = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.WEATHER_UNIT, intent);
                if (settingUnitEnabled != null) {
                    // Re-renders the cached weather in the new unit without a network call.
                    // updateDisplay also posts another refresh.
                    _isUnitCelsius = settingUnitEnabled;
                    if (_lastResponse != null) {
                        updateDisplay(_lastResponse);
                    }
                }
            }

        }
    };

    /**
     * Switches between the turn-on button and the content. Hiding also stops any pending location
     * updates.
     */
    private void showWeather(boolean show) {
        if (show) {
            _turnOnButton.setVisibility(View.GONE);
            _content.setVisibility(View.VISIBLE);
        } else {
            _turnOnButton.setVisibility(View.VISIBLE);
            _content.setVisibility(View.GONE);
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Most recent successfully parsed weather. It is the fallback on failures and the source for
     * unit changes.
     */
    private Weather _lastResponse;

    @SuppressWarnings("ConstantConditions")
    private void updateDisplay(Weather weather) {
        _lastLocationUpdate = System.currentTimeMillis();
        _handler.postDelayed(_updateRunnable, 900000);
        if (weather == null) {
            return;
        }

        _lastResponse = weather;

        if (fullMenu) {
            // The full layout shows a text symbol from getIcon(null), the city, and the chosen
            // unit's value in the full temperature format.
            weatherSymbol.setText(weather.getIcon(null));
            _status.setText(weather.city);
            _temperature.setText(getString(R.string.weather_temperature_format_full, _isUnitCelsius ? weather.celsius : weather.temperature));
        } else {
            // The compact layout loads the icon image from a URL built from the icon code through
            // the Volley image loader, and upper-cases the city.
            _image.setImageUrl(String.format(Locale.getDefault(), _imageLinkFormat, weather.icon), _volleyProvider.getImageLoader());
            _image.setContentDescription(weather.description);
            _status.setText(weather.city.toUpperCase(Locale.getDefault()));
            if (_isUnitCelsius) {
                _temperature.setText(String.format(Locale.getDefault(), _temperatureFormatCelsius, weather.celsius));
            } else {
                _temperature.setText(String.format(Locale.getDefault(), _temperatureFormat, weather.temperature));
            }
        }

        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the content does
        // not shift.
        _progress.setVisibility(View.INVISIBLE);
    }


}
