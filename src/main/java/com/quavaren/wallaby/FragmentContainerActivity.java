/*
 * Hosts a single fragment whose class name and argument bundle arrive as intent extras, and acts
 * as the host those fragments call back into for networking, sharing, analytics, navigation, app
 * configuration, push settings and registration. onCreate builds the toolbar, Volley objects and
 * analytics from the application's config, then instantiates the requested fragment into the
 * container view, and later fragments are stacked into the same container on the back stack. The
 * registration client and the login-active flag are shared state: loginStarted and loginFinished
 * toggle the flag, and the menu, the Up button and back handling all read it. Config-dependent
 * getters fall back to empty lists, false or null when the config is absent.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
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
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;
import com.radio.station.WAVA.FM.R;

import java.util.Objects;

import java.util.ArrayList;

public class FragmentContainerActivity extends AppCompatActivity implements VolleyProvider,
		ShareProvider, EventTrackerInterface, FeatureSupportInterface, RegistrationFeatureProvider {

	private static final String TAG = "FragmentContainerActivity";
	public AppConfig _appConfig;
	public SharedPreferences _sharedPreferences;
	public RequestQueue _requestQueue;
	public ImageLoader _imageLoader;
	public AnalyticsUtil _analyticsUtil;
	public ShareUtil _shareUtil;
	public RegistrationClient registrationClient;
	public boolean isRegistrationLoginActive;
	public Toolbar _toolbar;

	/**
	 * Builds the intent that onCreate reads back: the class name must name a Fragment subclass
	 * with a public no-argument constructor, and a non-null bundle becomes its arguments with the
	 * in-container flag added.
	 */
	public static Intent createIntent(Context context, String fragmentClass, Bundle fragmentArgs) {
		Intent intent = new Intent(context, FragmentContainerActivity.class);
		intent.putExtra("com.quavaren.wallaby.fragmentClass", fragmentClass);
		intent.putExtra("com.quavaren.wallaby.fragmentArgs", fragmentArgs);
		return intent;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_container);

		_toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(_toolbar);

		// Preferences are loaded before the toolbar is configured because they are its settings
		// source when the application has no config.
		_sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
		// Volley must be ready here, before either configureToolbar call, since both pass
		// _imageLoader.
		initializeVolley();

		WallabyCommonApplication application = (WallabyCommonApplication) getApplication();
		AppConfig appConfig = _appConfig = application.appConfig;

		// On recreation the fragment manager restores the previously added fragment itself, so
		// only analytics and the toolbar are rebuilt; adding a fragment here as well would stack a
		// duplicate.
		if (savedInstanceState != null) {
			_analyticsUtil = new AnalyticsUtil(this, appConfig);
			_analyticsUtil.initialize();
			if (_appConfig != null) {
				ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader,
						_appConfig._settings);
			} else {
				ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader,
						_sharedPreferences);
			}

			return;
		}

		Intent intent = getIntent();

		// Analytics is created only when a config exists; logEvent and onResume skip their work
		// while _analyticsUtil is null.
		if (_appConfig != null) {
			_analyticsUtil = new AnalyticsUtil(this, _appConfig);
			_analyticsUtil.initialize();
		}

		if (_appConfig != null) {
			ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader,
					_appConfig._settings);
		} else {
			ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader,
					_sharedPreferences);
		}

		if (intent.hasExtra("com.quavaren.wallaby.fragmentClass")) {
			try {
				String className = intent.getStringExtra("com.quavaren.wallaby.fragmentClass");
				// An extra that is present but holds null fails here with a NullPointerException,
				// which the catch blocks below do not handle.
				Objects.requireNonNull(className);
				// newInstance needs a public no-argument constructor; a class that is not a
				// Fragment fails in asSubclass with a ClassCastException, also not caught here.
				Fragment fragment = Class.forName(className)
						.asSubclass(Fragment.class).newInstance();
				if (intent.hasExtra("com.quavaren.wallaby.fragmentArgs")) {
					Bundle args = intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
					if (args != null) {
						// The flag is written into the passed bundle so the fragment can tell it
						// is hosted by a container activity.
						args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
						fragment.setArguments(args);
					}
				}
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.fragmentContainerContainer, fragment);

				// A primary navigation fragment's child fragment manager gets back-stack pops
				// first, so nested navigation inside FeatureWithNav fragments unwinds before this
				// activity's stack.
				if (fragment instanceof FeatureWithNav) {
					transaction.setPrimaryNavigationFragment(fragment);
				}

				// This first fragment is not put on the back stack, so backing out of it finishes
				// the activity.
				transaction.commit();
			} catch (InstantiationException e) {
				throw new RuntimeException("Failed to instantiate fragment", e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Default constructor not public", e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Could not find fragment class: " + intent.getStringExtra("com.quavaren.wallaby.fragmentClass"), e);
			}
		} else {
			// Launching without the class-name extra, that is not through createIntent, crashes at
			// once.
			throw new RuntimeException("Missing fragment class name.");
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// initialize runs again on every resume, not only after creation.
		if (_analyticsUtil != null) {
			_analyticsUtil.initialize();
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		if (_requestQueue != null) {
			// Only requests tagged with this activity are cancelled; requests on the shared queue
			// with other tags keep running.
			_requestQueue.cancelAll(this);
		}
	}

	/**
	 * Initializes the Volley request queue and image loader
	 */
	public final void initializeVolley() {
		// The application must implement VolleyProvider or the cast throws; once fetched, the
		// queue and loader are cached in the fields and the application is not asked again.
		if (_requestQueue == null) {
			_requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
		}
		if (_imageLoader == null) {
			_imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
		}
	}

	@Override
	public final RequestQueue getRequestQueue() {
		initializeVolley();
		return _requestQueue;
	}

	@Override
	public final ImageLoader getImageLoader() {
		initializeVolley();
		return _imageLoader;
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
	public final String getAdvertisingId() {
		// Returns null when the application does not implement AdvertisingIdInterface.
		if (getApplication() instanceof AdvertisingIdInterface) {
			return ((AdvertisingIdInterface) getApplication()).getAdvertisingId();
		}

		return null;
	}

	@Override
	public final void logEvent(EventTrackerInterface.EventType eventType, String... eventExtras) {
		if (_analyticsUtil != null) {
			_analyticsUtil.logEvent(eventType, eventExtras);
		}
	}

	/**
	 * Walks up the parent-fragment chain and returns the nearest FeatureContainerFragment
	 * ancestor, never the fragment itself: for C nested in B nested in container A, it checks B,
	 * then A, and returns A, while a top-level fragment or null gives null.
	 */
	public static FeatureContainerFragment findContainerFragment(Fragment fragment) {
		Fragment parent = fragment == null ? null : fragment.getParentFragment();
		if (parent == null) {
			return null;
		}

		Log.d(TAG, "findContainerFragment checking " + parent.getClass().getSimpleName());
		if (parent instanceof FeatureContainerFragment) {
			return (FeatureContainerFragment) parent;
		} else {
			return findContainerFragment(parent);
		}
	}

	@Override
	public final void showMenu() {
		// no op
	}

	@Override
	public final void registerMenuChangeListener(MenuChangeListener listener) {
		// no op
	}

	@Override
	public final void unregisterMenuChangeListener(MenuChangeListener listener) {
		// no op
	}

	@Override
	public final void showFeatureContentFragment(Fragment fragment) {
		// Detail fragments are added over the current one, not replacing it, and pushed on the
		// back stack, so back removes the newest and reveals the previous one.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.add(R.id.fragmentContainerContainer, fragment);

		if (fragment instanceof FeatureWithNav) {
			transaction.setPrimaryNavigationFragment(fragment);
		}

		transaction.commit();
	}

	@Override
	public final void showFeatureDialogFragment(DialogFragment dialogFragment) {
		dialogFragment.show(getSupportFragmentManager(), "dialog feature");
	}

	@Override
	public final void showFeatureContentFragment(Fragment sourceFragment,
			Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
		// When the source fragment sits inside a feature container, that container decides how to
		// show the detail using the display type; otherwise the display type is ignored and the
		// fragment is stacked into this activity's container.
		FeatureContainerFragment containerFragment = findContainerFragment(sourceFragment);
		if (containerFragment != null) {
			Log.d(TAG, "showFeatureContentFragment using found container " + containerFragment.getClass().getSimpleName());
			containerFragment.showFeatureContentFragment(fragment, detailDisplayType);
		} else {
			Log.d(TAG, "showFeatureContentFragment with no container fragment");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			transaction.add(R.id.fragmentContainerContainer, fragment);

			if (fragment instanceof FeatureWithNav) {
				transaction.setPrimaryNavigationFragment(fragment);
			}

			transaction.commit();
		}
	}

	@Override
	public final void showFeatureFragment(Feature feature, Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.add(R.id.fragmentContainerContainer, fragment);

		if (fragment instanceof FeatureWithNav) {
			transaction.setPrimaryNavigationFragment(fragment);
		}

		transaction.commit();
	}

	@Override
	public final void showHome() {
		// Navigates up to the parent activity declared for this activity, leaving this one.
		NavUtils.navigateUpFromSameTask(this);
	}

	@Override
	public final int getContentAreaHeight() {
		View container = findViewById(R.id.fragmentContainerContainer);
		// Yields 0 when the container view is absent, and also before layout, while its height is
		// still 0.
		return container != null ? container.getHeight() : 0;
	}

	@Override
	public final Api getApiOfType(ApiType apiType) {
		// The application is passed as push manager only when it implements PushManagerInterface,
		// otherwise null.
		return ApiType.getApiOfType(apiType, _appConfig, getApplication() instanceof PushManagerInterface
				? ((PushManagerInterface) getApplication())
				: null);
	}

	@Override
	public final ArrayList<Feature> getFeaturesWithParent(int parentId) {
		return _appConfig != null ? _appConfig.getFeaturesWithParent(parentId) : new ArrayList<>(0);
	}

	@Override
	public final ArrayList<Feature> getFeaturesOfType() {
		// Only audio player features are requested; with no config this and getFeaturesWithParent
		// return a new empty list.
		return _appConfig != null ? _appConfig.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER)
				: new ArrayList<>(0);
	}

	@Override
	public final String getStoreUrl() {
		return _appConfig == null ? null : _appConfig._settings.storeUrl;
	}

	@Override
	public final boolean hasPushMessaging() {
		// Push counts as available only when the application implements PushManagerInterface and
		// reports a provider other than NONE.
		return getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushProvider.NONE;
	}

	@Override
	public final boolean isPushMessagingEnabled() {
		return getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
	}

	@Override
	public final void setPushMessagingEnabled(boolean enabled) {
		if (getApplication() instanceof PushManagerInterface) {
			((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
		}
	}

	@Override
	public final boolean isDefaultWeatherUnitCelcius() {
		return _appConfig != null && _appConfig._settings.celsius;
	}

	@Override
	public final RegistrationClient getRegistrationClient() {
		// Built on first use and cached; it stays null, and is retried on each call, while the
		// config, its registration API or its registration feature is missing.
		if (registrationClient == null) {
			RegistrationApi registrationApi =
					_appConfig == null ? null : _appConfig.getRegistrationApi();
			if (registrationApi != null) {
				Registration feature = _appConfig.getRegistrationFeature();
				if (feature != null) {
					registrationClient = registrationApi.getClient(this, this, feature);
				}
			}
		}

		return registrationClient;
	}

	@Override
	public final void loginStarted() {
		// The flag hides every menu item through onPrepareOptionsMenu, which
		// supportInvalidateOptionsMenu makes run again, and the Up arrow is removed so login
		// cannot be left through it.
		isRegistrationLoginActive = true;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public final void loginFinished() {
		// Undoes loginStarted: the Up arrow returns and menu items reappear once the menu is
		// rebuilt.
		isRegistrationLoginActive = false;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public final boolean isSplashAdComplete(Runnable onComplete) {
		// always reported as complete
		return true;
	}

	@Override
	public final void quit() {
		finishAffinity();
	}

	@Override
	public final void showWebsite(int featureId, int itemId, String url) {
		// Only a client that already exists rewrites the link; getRegistrationClient is not
		// called, so the URL passes through unchanged until something else has built the client.
		RegistrationClient registrationClient = this.registrationClient;
		String freezeOuchUrl = registrationClient != null ? registrationClient.processWebLink(url) : url;
		// The link opens in a new instance of this activity hosting WebLinkFragment, not in the
		// current container.
		startActivity(createIntent(this, WebLinkFragment.class.getName(),
				WebLinkFragment.createArguments(itemId, featureId, freezeOuchUrl)));
	}

	@Override
	public final void onBackPressed() {
		// The registration client gets the first chance at back; if it does not consume it, an
		// active login sends the whole task to the background instead of popping the stack or
		// finishing.
		boolean handled = registrationClient != null && registrationClient.onBackPressed();
		if (!handled) {
			if (isRegistrationLoginActive) {
				// exit the app altogether when the login page is exited
				moveTaskToBack(true);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public final void showActionsDialog() {
		// no op
	}

	@Override
	public final void onSessionStarted(boolean newSession) {
		// no op
	}

	@Override
	public final void onSessionError(String error) {
		// Dropping the client makes the next getRegistrationClient call build a fresh one.
		registrationClient = null;
	}

	@Override
	public final void onUserLevelChanged() {
		// no op
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Up is routed through onBackPressed so the registration and login rules there apply to it
		// too.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// All items share one visibility: hidden while login is active, shown otherwise.
		for (int i = 0, size = menu.size(); i < size; i++) {
			menu.getItem(i).setVisible(!isRegistrationLoginActive);
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
