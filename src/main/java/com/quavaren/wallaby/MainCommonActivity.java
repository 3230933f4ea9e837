/*
 * Loads the app's remote configuration through Volley and builds the main screen from it: the
 * drawer menu, the bottom navigation, the weather pane and the home feature. onCreate sets up the
 * views and the shared request queue, then calls loadAppConfig. The request's response or error
 * lands in onResponse or onErrorResponse, and both route a usable config into setAppConfig.
 * _appConfig stays null until then, and that null gates intent handling, deep-link lookup, feature
 * queries and creation of the registration client. onStop cancels the config request and marks it
 * for a reload in onStart if no config has arrived yet.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.api.ResolvableApiException;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.feature.UnknownFeature;
import com.quavaren.wallaby.feature.VoiceMenuItem;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ActionsExtractor;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.ShareUtil;
import com.radio.station.WAVA.FM.R;
import com.talvetix.view.ListDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher's base: fetches the AppConfig from the wallaby server (its cached copy when the server can't be
 * reached), then shows the home feature, the side menu of MENU_ITEM features and the BOTTOM_NAV feature, and hosts
 * each feature's fragment or dialog as Feature.onSelected asks.
 */
public abstract class MainCommonActivity extends AppCompatActivity implements VolleyProvider, ShareProvider,
        EventTrackerInterface, FeatureSupportInterface, RegistrationFeatureProvider, PlayServicesSupportProvider,
        QuavarenMediaInterface, Response.Listener<AppConfig>, Response.ErrorListener {

    private static final String TAG = "MainCommonActivity";

    /**
     * Null until setAppConfig runs, and setAppConfig is never given a null here; many getters
     * below return empty or false results while it is null.
     */
    public AppConfig _appConfig;
    public SharedPreferences _sharedPreferences;
    public RequestQueue _requestQueue;
    public ImageLoader _imageLoader;
    public AnalyticsUtil _analyticsUtil;
    public ShareUtil _shareUtil;
    public RegistrationClient _registrationClient;
    public Toolbar _toolbar;
    public DrawerLayout _drawerLayout;
    public MenuItemAdapter _menuAdapter;
    public Feature _homeFeature;
    /**
     * Holds the launch intent or the latest new intent while no config exists; setAppConfig hands
     * it to onCheckIntent once and then clears it.
     */
    public Intent _pendingIntent;
    /**
     * Notified after every menu rebuild in setAppConfig; the list allows the same listener twice,
     * which means two notifications per rebuild.
     */
    public final ArrayList<MenuChangeListener> _menuChangeListeners = new ArrayList<>();
    /**
     * Set only when onStop cancels the request before any config arrived, so that onStart knows to
     * send it again.
     */
    private boolean _configRequestCancelled;

    /** Handles the launch or new intent (push links) once the config is there. */
    public abstract void onCheckIntent(Intent intent);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same resource flag picks the layout and is also passed to the menu adapter and the
        // weather fragment, so all three agree on the menu style.
        boolean fullMenu = getResources().getBoolean(R.bool.settings_full_menu);
        setContentView(fullMenu ? R.layout.activity_main_full_menu : R.layout.activity_main);

        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        _drawerLayout = findViewById(R.id.drawer_layout);
        // Until a config arrives, the toolbar is configured from these stored settings;
        // setAppConfig configures it again from the config's settings.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        // Must run before configureToolbar and loadAppConfig, which use _imageLoader and
        // _requestQueue.
        initializeVolley();
        ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);

        // The adapter starts empty and is filled by setAppConfig.
        _menuAdapter = new MenuItemAdapter(this, 0xff000000, fullMenu);
        ListView menu = findViewById(R.id.left_drawer);
        menu.setAdapter(_menuAdapter);
        // The drawer is closed before the feature opens, so any screen the feature shows is not
        // covered by the menu.
        menu.setOnItemClickListener((parent, view, position, id) -> {
            _drawerLayout.closeDrawer(GravityCompat.START);
            showFeature(_menuAdapter.getItem(position));
        });

        // Stored rather than handled now, because onCheckIntent needs the config that
        // loadAppConfig has only just requested.
        _pendingIntent = getIntent();
        loadAppConfig();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the launch one.
        setIntent(intent);
        // The registration client sees every new intent, even one that arrives before the config.
        if (_registrationClient != null) {
            _registrationClient.handleIntent(intent);
        }
        // Without a config the intent is deferred; a second intent before the config overwrites
        // the first, so only the latest is handled.
        if (_appConfig != null) {
            onCheckIntent(intent);
        } else {
            _pendingIntent = intent;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resends the config request that onStop cancelled; after a failed load that left
        // _appConfig null, leaving and returning to the activity also retries, because onStop sets
        // the flag again.
        if (_configRequestCancelled) {
            _configRequestCancelled = false;
            loadAppConfig();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every queued request tagged with this activity, which includes the config
        // request tagged in loadAppConfig.
        _requestQueue.cancelAll(this);
        if (_appConfig == null) {
            _configRequestCancelled = true;
        }
    }

    public final void loadAppConfig() {
        PackageInfo packageInfo;
        try {
            // Looking up the app's own package is not expected to fail, so failure is turned into
            // an unchecked exception.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        // The authentication details are built from resource strings, the per-install identifier,
        // the app name and the installed versionName.
        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(
                getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                Installation.getIdentifier(this),
                getString(R.string.app_name),
                packageInfo.versionName,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version));
        // The format string receives the server, API version, package name and versionCode, so
        // each installed version build requests its own config.
        String url = getString(R.string.wallaby_appconfig_endpoint_format, getString(R.string.wallaby_server),
                getString(R.string.wallaby_api_version), packageInfo.packageName, packageInfo.versionCode);
        AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(url, authInfo, this, this);
        // The tag lets onStop cancel this request with cancelAll(this).
        request.setTag(this);
        _requestQueue.add(request);
    }

    @Override
    public final void onResponse(AppConfig appConfig) {
        setAppConfig(appConfig);
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // When the server can't be reached but a cached response exists, the cached config is used
        // as if it were fresh; otherwise a toast is shown and _appConfig stays null.
        if (error instanceof VolleyErrorWithCachedResponse) {
            Log.w(TAG, "config server unreachable, using the cached config", error);
            setAppConfig((AppConfig) ((VolleyErrorWithCachedResponse) error).response);
        } else {
            Log.e(TAG, "unable to load the config", error);
            Toast.makeText(this, R.string.app_config_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each call rebuilds the menu, the bottom navigation, the weather pane and the home screen
     * from scratch.
     */
    public final void setAppConfig(AppConfig appConfig) {
        _appConfig = appConfig;
        ((WallabyCommonApplication) getApplication()).appConfig = appConfig;
        _analyticsUtil = new AnalyticsUtil(this, appConfig);
        _analyticsUtil.initialize();
        ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, appConfig._settings);

        ArrayList<Feature> menuItems = new ArrayList<>();
        Feature bottomNav = null;
        // Only top-level menu items (parent 0) go in the drawer, and the first BOTTOM_NAV feature
        // wins. For example, features A (MENU_ITEM, parent 0), B (MENU_ITEM, parent 5), C
        // (BOTTOM_NAV) and D (BOTTOM_NAV) give the menu [A] and the bottom navigation C.
        for (Feature feature : appConfig._features) {
            if (feature._displayType == Feature.DisplayType.MENU_ITEM && feature._parent == 0) {
                menuItems.add(feature);
            } else if (feature._displayType == Feature.DisplayType.BOTTOM_NAV && bottomNav == null) {
                bottomNav = feature;
            }
        }
        // Sorting uses Feature's natural order; the voice item is appended afterwards, so it
        // always ends the list.
        Collections.sort(menuItems);
        if (getResources().getBoolean(R.bool.settings_google_assistant)) {
            menuItems.add(new VoiceMenuItem(getString(R.string.feature_audio_player_voice)));
        }
        _menuAdapter.clear();
        _menuAdapter.addAll(menuItems);
        // The loop iterates over a copy, so a listener may unregister itself during onMenuChange
        // without disturbing the loop.
        for (MenuChangeListener listener : new ArrayList<>(_menuChangeListeners)) {
            listener.onMenuChange();
        }

        if (bottomNav != null) {
            // When the bottom feature yields no fragment, the bottom container keeps whatever it
            // held.
            Fragment navFragment = bottomNav.fragmentForContainer(this, true);
            if (navFragment != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.main_bottom_nav, navFragment).commit();
            }
        }

        Fragment weather = new WeatherFragment();
        // The weather text colour, the config's Celsius setting and the menu style are passed as
        // arguments.
        Bundle weatherArgs = new Bundle(3);
        weatherArgs.putInt("com.quavaren.wallaby.TEXT_COLOR", 0xff000000);
        weatherArgs.putBoolean("com.quavaren.wallaby.APP_SETTING_CELSIUS", appConfig._settings.celsius);
        weatherArgs.putBoolean(WeatherFragment.ARG_FULL_MENU, getResources().getBoolean(R.bool.settings_full_menu));
        weather.setArguments(weatherArgs);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_weather_container, weather).commit();

        // showHome must come after _homeFeature is set, or it would only clear the back stack.
        _homeFeature = appConfig.getHomeFeature();
        showHome();

        // This call creates the registration client lazily when the config offers both a
        // registration API and a registration feature.
        RegistrationClient registrationClient = getRegistrationClient();
        if (registrationClient != null) {
            registrationClient.startSession();
        }

        // The pending intent is handled last, after the home screen is shown, so any screen it
        // opens goes on top of home.
        if (_pendingIntent != null) {
            Intent intent = _pendingIntent;
            _pendingIntent = null;
            onCheckIntent(intent);
        }
    }

    /** Shows the feature whose deep links hold the screen id (a jav4-[screenId] link). */
    public final void showFeatureFromLink(String screenId) {
        // Does nothing before the config loads or for a null id.
        if (_appConfig == null || screenId == null) {
            return;
        }
        // The first feature in config order whose deep links contain the id is shown; the others
        // are not checked.
        for (Feature feature : _appConfig._features) {
            if (feature._deepLinks != null && feature._deepLinks.contains(screenId)) {
                showFeature(feature);
                return;
            }
        }
        Log.w(TAG, "no feature for link " + screenId);
    }

    /** Opens a feature as the menu does; a feature of an unknown type shows the empty-feature screen. */
    public final void showFeature(Feature feature) {
        // MENU_CLICK is logged with the feature's name before anything opens, unknown features
        // included.
        logEvent(EventType.MENU_CLICK, feature._name);
        // Routing the unknown feature through showFeatureFragment gives it a title and a
        // back-stack entry like any other non-home feature.
        if (feature instanceof UnknownFeature) {
            showFeatureFragment(feature, EmptyFeatureFragment.newInstance(feature));
        } else {
            feature.onSelected(this, this);
        }
    }

    @Override
    public final void showWebsite(int foreground, int background, String url) {
        // The registration client may rewrite the URL; without a client the URL is used unchanged.
        String link = _registrationClient != null ? _registrationClient.processWebLink(url) : url;
        // The page opens in a separate activity rather than in this activity's content area.
        startActivity(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments(background, foreground, link)));
    }

    /**
     * The application must implement VolleyProvider; otherwise the cast throws ClassCastException.
     */
    public final void initializeVolley() {
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }
        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }

    @Override
    public final RequestQueue getRequestQueue() {
        // Calling initializeVolley here makes the getter work even if it is called before onCreate
        // has filled the fields.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public final ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public final String getStoreUrl() {
        // Null until the config has loaded.
        return _appConfig == null ? null : _appConfig._settings.storeUrl;
    }

    @Override
    public final void shareItem(Shareable item) {
        // ShareUtil is created on the first share and reused afterwards.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(item);
    }

    @Override
    public final void logEvent(EventType eventType, String... eventExtras) {
        // Events logged before setAppConfig creates the analytics helper are dropped.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, eventExtras);
        }
    }

    @Override
    public final void showMenu() {
        _drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public final void showHome() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the whole back stack; the home feature's onSelected then usually calls
        // showFeatureFragment, which replaces the content without a back-stack entry because the
        // feature is _homeFeature.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Before the config loads, only the back stack is cleared.
        if (_homeFeature != null) {
            setTitle(_homeFeature._name);
            _homeFeature.onSelected(this, this);
        }
    }

    @Override
    public final void showActionsDialog() {
        // The voice actions are shown as a list dialog titled with the voice menu string.
        List<String> actions = new ActionsExtractor(this).getActions();
        showFeatureDialogFragment(ListDialogFragment.newInstance(R.string.feature_audio_player_voice,
                actions.toArray(new String[0])));
    }

    @Override
    public final void quit() {
        // finishAffinity finishes this activity and those below it in the task with the same
        // affinity.
        finishAffinity();
    }

    @Override
    public final void registerMenuChangeListener(MenuChangeListener listener) {
        _menuChangeListeners.add(listener);
    }

    @Override
    public final void unregisterMenuChangeListener(MenuChangeListener listener) {
        // remove drops one occurrence of the listener, so one registered twice needs two calls.
        _menuChangeListeners.remove(listener);
    }

    /** The home feature's screen replaces the content; any other feature's goes on the back stack. */
    @Override
    public final void showFeatureFragment(Feature feature, Fragment fragment) {
        // The home check compares by reference, so only the exact _homeFeature object skips the
        // back stack and the title change.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainFullscreenContent, fragment);
        if (feature != _homeFeature) {
            setTitle(feature._name);
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public final void showFeatureContentFragment(Fragment fragment) {
        // Always adds a back-stack entry and leaves the title unchanged.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainFullscreenContent, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public final void showFeatureContentFragment(Fragment sourceFragment, Feature.DetailDisplayType detailDisplayType,
                                                 Fragment fragment) {
        // When the source fragment sits inside a feature container, the container shows the
        // content using the given display type; otherwise the content fills the main area.
        FeatureContainerFragment containerFragment = FragmentContainerActivity.findContainerFragment(sourceFragment);
        if (containerFragment != null) {
            containerFragment.showFeatureContentFragment(fragment, detailDisplayType);
        } else {
            showFeatureContentFragment(fragment);
        }
    }

    @Override
    public final void showFeatureDialogFragment(DialogFragment dialogFragment) {
        // Every feature dialog uses the same fragment tag.
        dialogFragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public final int getContentAreaHeight() {
        View container = findViewById(R.id.mainFullscreenContent);
        // Returns 0 when the container is missing or has not been laid out yet.
        return container != null ? container.getHeight() : 0;
    }

    @Override
    public final Api getApiOfType(ApiType apiType) {
        // The application must implement PushManagerInterface; _appConfig may still be null here.
        return ApiType.getApiOfType(apiType, _appConfig, (PushManagerInterface) getApplication());
    }

    @Override
    public final ArrayList<Feature> getFeaturesWithParent(int parentId) {
        // Before the config loads, a new empty list is returned.
        return _appConfig != null ? _appConfig.getFeaturesWithParent(parentId) : new ArrayList<>(0);
    }

    @Override
    public final ArrayList<Feature> getFeaturesOfType() {
        // Returns only AUDIO_PLAYER features.
        return _appConfig != null ? _appConfig.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER)
                : new ArrayList<>(0);
    }

    @Override
    public final boolean hasPushMessaging() {
        // Push messaging counts as available whenever the provider is anything but NONE.
        return ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushProvider.NONE;
    }

    @Override
    public final boolean isPushMessagingEnabled() {
        return ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
    }

    @Override
    public final void setPushMessagingEnabled(boolean enabled) {
        ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
    }

    @Override
    public final boolean isDefaultWeatherUnitCelcius() {
        // False until the config has loaded.
        return _appConfig != null && _appConfig._settings.celsius;
    }

    @Override
    public final RegistrationClient getRegistrationClient() {
        // Built at most once per session; it stays null while the config, the registration API or
        // the registration feature is missing, and a later call tries again.
        if (_registrationClient == null && _appConfig != null) {
            RegistrationApi registrationApi = _appConfig.getRegistrationApi();
            Registration feature = _appConfig.getRegistrationFeature();
            if (registrationApi != null && feature != null) {
                _registrationClient = registrationApi.getClient(this, this, feature);
            }
        }
        return _registrationClient;
    }

    @Override
    public final String getAdvertisingId() {
        return ((AdvertisingIdInterface) getApplication()).getAdvertisingId();
    }

    @Override
    public final boolean isSplashAdComplete(Runnable onComplete) {
        // Always reports the splash ad as complete and never runs onComplete.
        return true;
    }

    @Override
    public final void loginStarted() {
        // Keeps the drawer locked closed until loginFinished unlocks it.
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public final void loginFinished() {
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** The registration session started: show its screen when it asks to be shown on launch. */
    @Override
    public final void onSessionStarted(boolean showRegistration) {
        if (showRegistration) {
            // This uses the field rather than getRegistrationClient; the session is started from
            // that same client in setAppConfig.
            _registrationClient.showWelcome();
        }
    }

    @Override
    public final void onSessionError(String error) {
        Log.w(TAG, "registration session error: " + error);
        // Dropping the client lets the next getRegistrationClient call build a new one.
        _registrationClient = null;
    }

    @Override
    public final void onUserLevelChanged() {
        // no op
    }

    @Override
    public final void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode)
            throws IntentSender.SendIntentException {
        // Launching through the fragment sends the result back to that fragment.
        fragment.startIntentSenderForResult(exception.getResolution().getIntentSender(), requestCode, null, 0, 0, 0,
                null);
    }

    @Override
    public final void onPlayPrompt(Fragment fragment, Registration registration) {
        // The play prompt opens the registration feature the same way a menu tap would.
        registration.onSelected(this, this);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_registrationClient != null) {
            // The registration client sees every activity result after the default handling.
            _registrationClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open drawer, then lets the registration client consume it, and only
        // otherwise falls through to the default handling.
        if (_drawerLayout.isDrawerOpen(GravityCompat.START)) {
            _drawerLayout.closeDrawer(GravityCompat.START);
        } else if (_registrationClient == null || !_registrationClient.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
