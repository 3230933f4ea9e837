/*
 * Shows an audio RSS feed as two linked fragments, a player and a scrolling list of items.
 * onCreate reads the feed feature from the intent bundle and takes the item list held by the
 * application, clearing it, then sets up Volley, analytics, the registration client and the
 * toolbar, adds any fragment not restored from saved state, and points the two fragments at each
 * other. The remaining methods serve the host interfaces the fragments call: screens open in
 * FragmentContainerActivity, push, advertising ID and Volley requests go to the application,
 * settings come from the app config, and the menu and login callbacks do nothing.
 */
package com.quavaren.wallaby;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;

public class AudioFeedActivity extends AppCompatActivity implements VolleyProvider, ShareProvider, EventTrackerInterface, FeatureSupportInterface, RegistrationFeatureProvider, QuavarenMediaInterface
{
    public Toolbar _toolbar;
    public SharedPreferences _sharedPreferences;
    public ShareUtil _shareUtil;
    public AppConfig _appConfig;
    public RequestQueue _requestQueue;
    public ImageLoader _imageLoader;
    public AnalyticsUtil _analyticsUtil;
    public RegistrationClient _registrationClient;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_feed);
        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        // Without this bundle there is no feed to show, so the activity closes at once.
        Bundle args = getIntent().getBundleExtra("com.quavaren.wallaby.Items");
        if (args == null)
        {
            // Invalid - Need args to initialize
            finish();
            return;
        }

        // The bundle needs the app's class loader to rebuild the AudioRssFeed parcelable.
        args.setClassLoader(AudioRssFeed.class.getClassLoader());
        AudioRssFeed audioRssFeed = args.getParcelable("com.quavaren.wallaby.Feature");
        args.setClassLoader(FeedItem.class.getClassLoader());

        // Feed items are handed over through the application
        WallabyCommonApplication application = (WallabyCommonApplication) getApplication();
        // Items pass through a field of the application rather than the intent; clearing it here
        // keeps a later launch from picking up this list.
        ArrayList<FeedItem> items = application._audioRssFeedItems;
        application._audioRssFeedItems = null;
        int selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex", 0);

        // On a fresh start a missing or empty list is an error; after a recreate missing items are
        // allowed and only the feed must be present.
        if (audioRssFeed == null || (savedInstanceState == null && (items == null || items.isEmpty())))
        {
            Toast.makeText(AudioFeedActivity.this, R.string.audio_error_initializing, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        else if (items != null && selectedIndex >= items.size())
        {
            // Clamps an index past the end to the last item, e.g. index 5 with 3 items becomes 2.
            selectedIndex = items.size() - 1;
        }

        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        initializeVolley();
        _appConfig = ((WallabyCommonApplication) getApplication()).appConfig;
        _analyticsUtil = new AnalyticsUtil(this, _appConfig);
        _analyticsUtil.initialize();
        // A registration client is made only when the config has both a registration API and a
        // registration feature; otherwise it stays null and the methods below skip it.
        RegistrationApi registrationApi = _appConfig != null ? _appConfig.getRegistrationApi() : null;
        if (registrationApi != null)
        {
            Registration registration = _appConfig.getRegistrationFeature();
            if (registration != null)
            {
                _registrationClient = registrationApi.getClient(this, this, registration);
            }
        }

        if (_appConfig != null)
        {
            // Toolbar settings come from the app config, or from the local "settings" preferences
            // when there is no config.
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _appConfig._settings);
        }
        else
        {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }

        View mainView = findViewById(R.id.audioFeedMainView);
        FeatureColors colors = audioRssFeed._colors;
        Integer backgroundColor = colors._background;
        // White is used when the feed defines no background color.
        mainView.setBackgroundColor(backgroundColor == null ? Color.WHITE : backgroundColor);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragments are looked up by container first: after a recreate the fragment manager has
        // restored them, and adding new ones would stack duplicates.
        AudioFeedPlayerFragment playerFragment = (AudioFeedPlayerFragment) fragmentManager.findFragmentById(R.id.audioFeedActivityPlayerContainer);
        AudioFeedScrollerFragment scrollerFragment = (AudioFeedScrollerFragment) fragmentManager.findFragmentById(R.id.AudioFeedActivityScrollerContainer);

        // create fragments
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (playerFragment == null)
        {
            playerFragment = new AudioFeedPlayerFragment();
            Bundle playerArguments = AudioFeedPlayerFragment.makeArguments(audioRssFeed, items, selectedIndex, true, true);
            playerFragment.setArguments(playerArguments);
            fragmentTransaction.add(R.id.audioFeedActivityPlayerContainer, playerFragment);
        }
        if (scrollerFragment == null)
        {
            scrollerFragment = new AudioFeedScrollerFragment();
            Bundle scrollerArguments = new Bundle(2);
            scrollerArguments.putParcelable("com.quavaren.wallaby.Colors", colors);
            scrollerArguments.putString("com.quavaren.wallaby.DefaultImage", audioRssFeed._defaultImage);
            scrollerFragment.setArguments(scrollerArguments);
            fragmentTransaction.add(R.id.AudioFeedActivityScrollerContainer, scrollerFragment);
        }
        // commit only schedules the transaction; the links set below do not wait for it.
        fragmentTransaction.commit();

        playerFragment._scrollerFragment = scrollerFragment;
        AudioFeedPlayerFragment.FeedItemsViewModel viewModel = playerFragment._feedItemsViewModel;
        // When the player already holds its view model, the scroller is filled with its items and
        // selected index right away.
        if (viewModel != null)
        {
            scrollerFragment.onItemsChanged(viewModel.items);
            scrollerFragment.onSelectedItemChanged(playerFragment._feedItemsViewModel.selectedIndex);
        }

        scrollerFragment._playerFragment = playerFragment;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Runs on each resume, in addition to the call in onCreate.
        _analyticsUtil.initialize();
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        // AnalyticsUtil keeps no connection (Firebase and GA trackers): nothing to disconnect
    }

    // region Feature Support
    @Override
    public final void shareItem(Shareable item)
    {
        // ShareUtil is created on first use.
        if (_shareUtil == null)
        {
            _shareUtil = new ShareUtil(this);
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public final void showFeatureContentFragment(Fragment fragment)
    {
        // Each show method opens the fragment's class in FragmentContainerActivity with its
        // arguments, so the fragment instance passed in is not itself shown.
        startActivity(FragmentContainerActivity.createIntent(AudioFeedActivity.this, fragment.getClass().getName(), fragment.getArguments()));
    }

    @Override
    public final void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType, Fragment masterFragment)
    {
        // The display type and master fragment are not used; the fragment always opens in its own
        // activity.
        startActivity(FragmentContainerActivity.createIntent(AudioFeedActivity.this, fragment.getClass().getName(), fragment.getArguments()));
    }

    @Override
    public final void showFeatureDialogFragment(DialogFragment dialogFragment)
    {
        FragmentManager manager = getSupportFragmentManager();
        dialogFragment.show(manager, "dialog feature");
    }

    @Override
    public final void showFeatureFragment(Feature feature, Fragment fragment)
    {
        startActivity(FragmentContainerActivity.createIntent(AudioFeedActivity.this, fragment.getClass().getName(), fragment.getArguments()));
    }

    @Override
    public final ArrayList<Feature> getFeaturesWithParent(int id)
    {
        return _appConfig.getFeaturesWithParent(id);
    }

    @Override
    public final ArrayList getFeaturesOfType()
    {
        // Always returns the audio player features, as the method takes no type.
        return _appConfig.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER);
    }

    @Override
    public final RegistrationClient getRegistrationClient()
    {
        return _registrationClient;
    }

    @Override
    public final void showMenu()
    {
        // Ignored
    }

    @Override
    public final void showHome()
    {
        // Goes to the parent activity declared for this one, finishing this activity.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public final void registerMenuChangeListener(MenuChangeListener listener) {}

    @Override
    public final void unregisterMenuChangeListener(MenuChangeListener listener) {}

    @Override
    public final void loginStarted() {}

    @Override
    public final void onUserLevelChanged() {}

    @Override
    public final void loginFinished() {}
    // endregion Feature Support

    @Override
    public final boolean isSplashAdComplete(Runnable onComplete)
    {
        // No launch ad is shown here
        return true;
    }

    @Override
    public final void quit()
    {
        // Finishes this activity and those below it in the task that share its affinity.
        finishAffinity();
    }

    @Override
    public final void onPlayPrompt(Fragment fragment, Registration registration)
    {
        // Nothing happens when no registration feature is given.
        if (registration != null)
        {
            registration.onSelected(this, this);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void initializeVolley()
    {
        // Takes the shared queue and image loader from the application, which must implement
        // VolleyProvider or the cast throws; each is fetched once and then kept.
        if (_requestQueue == null)
        {
            VolleyProvider provider = (VolleyProvider) getApplication();
            _requestQueue = provider.getRequestQueue();
        }
        if (_imageLoader == null)
        {
            VolleyProvider provider = (VolleyProvider) getApplication();
            _imageLoader = provider.getImageLoader();
        }
    }

    // region Volley Provider
    @Override
    public final RequestQueue getRequestQueue()
    {
        // Fills the fields on demand, so callers get them even before onCreate reaches
        // initializeVolley.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public final ImageLoader getImageLoader()
    {
        initializeVolley();
        return _imageLoader;
    }
    // endregion Volley Provider

    @Override
    public final boolean hasPushMessaging()
    {
        // False when the application does not implement PushManagerInterface or its provider is
        // NONE.
        Application application = getApplication();
        if (application instanceof PushManagerInterface)
        {
            return ((PushManagerInterface) application).getPushMessagingProvider() != PushProvider.NONE;
        }
        return false;
    }

    @Override
    public final boolean isPushMessagingEnabled()
    {
        Application application = getApplication();
        if (application instanceof PushManagerInterface)
        {
            return ((PushManagerInterface) application).isPushMessagingEnabled();
        }
        return false;
    }

    @Override
    public final void setPushMessagingEnabled(boolean enabled)
    {
        // Does nothing when the application cannot manage push messaging.
        Application application = getApplication();
        if (application instanceof PushManagerInterface)
        {
            ((PushManagerInterface) application).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public final void showWebsite(int backTitle, int itemId, String link)
    {
        if (_registrationClient != null)
        {
            // The registration client may rewrite the link before it opens in WebLinkFragment.
            link = _registrationClient.processWebLink(link);
        }
        startActivity(FragmentContainerActivity.createIntent(AudioFeedActivity.this, WebLinkFragment.class.getName(), WebLinkFragment.createArguments(itemId, backTitle, link)));
    }

    @Override
    public final int getContentAreaHeight()
    {
        return 0;
    }

    @Override
    public final boolean isDefaultWeatherUnitCelcius()
    {
        // False when there is no app config.
        return _appConfig != null && _appConfig._settings.celsius;
    }

    @Override
    public final Api getApiOfType(ApiType type)
    {
        // pushManager stays null when the application does not manage push; getApiOfType receives
        // it either way.
        PushManagerInterface pushManager = null;
        if (getApplication() instanceof PushManagerInterface)
        {
            pushManager = (PushManagerInterface) getApplication();
        }

        return ApiType.getApiOfType(type, _appConfig, pushManager);
    }

    @Override
    public final String getAdvertisingId()
    {
        Application application = getApplication();
        if ((application instanceof AdvertisingIdInterface))
        {
            AdvertisingIdInterface advertisingIdInterface = (AdvertisingIdInterface) application;
            return advertisingIdInterface.getAdvertisingId();
        }
        // null when the application does not supply an advertising ID.
        return null;
    }

    @Override
    public final String getStoreUrl()
    {
        return _appConfig == null ? null : _appConfig._settings.storeUrl;
    }

    @Override
    public final void showActionsDialog() {
        // Ignored
    }

    @Override
    public final void logEvent(EventTrackerInterface.EventType type, String ...args)
    {
        // Events are dropped while analytics is not yet created, as when onCreate returned early.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(type, args);
        }
    }

    @Override
    public final void onSessionStarted(boolean resumed) {
        // Do nothing
    }

    @Override
    public final void onSessionError(String error) {
        // Do nothing
    }
}
