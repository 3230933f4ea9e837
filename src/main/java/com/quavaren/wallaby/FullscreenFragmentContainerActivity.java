/*
 * Hosts one fragment named by intent extras directly in the window's content view, like
 * FragmentContainerActivity but with no toolbar, analytics or feature callbacks, and hands that
 * fragment the application's shared Volley queue and image loader.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.FeatureWithNav;

public class FullscreenFragmentContainerActivity extends FragmentActivity implements VolleyProvider {

	public RequestQueue _requestQueue;
	public ImageLoader _imageLoader;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Volley is set up before the saved-state check so it is ready after recreation too.
		initializeVolley();

		// After recreation the fragment manager restores the hosted fragment, so adding it again
		// would duplicate it.
		if (savedInstanceState != null) {
			return;
		}

		Intent intent = getIntent();
		// A missing extra and an extra holding null both end in the exception below.
		String fragmentClassName = intent.getStringExtra("com.quavaren.wallaby.fragmentClass");
		if (fragmentClassName == null) {
			throw new RuntimeException("Missing fragment class name.");
		}

		try {
			Fragment fragment = Class.forName(fragmentClassName)
					.asSubclass(Fragment.class).newInstance();
			if (intent.hasExtra("com.quavaren.wallaby.fragmentArgs")) {
				Bundle args = intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
				if (args != null) {
					args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
					fragment.setArguments(args);
				}
			}
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// android.R.id.content is the window's root content frame, so no layout is inflated
			// and the fragment fills the screen.
			transaction.add(android.R.id.content, fragment);

			if (fragment instanceof FeatureWithNav) {
				transaction.setPrimaryNavigationFragment(fragment);
			}

			transaction.commit();
		} catch (InstantiationException e) {
			throw new RuntimeException("Failed to instantiate fragment", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Default constructor not public", e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Could not find fragment class: "
					+ intent.getStringExtra("com.quavaren.wallaby.fragmentClass"), e);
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

	/**
	 * Initializes the Volley request queue and image loader
	 */
	public final void initializeVolley() {
		// The application must implement VolleyProvider; the fetched objects are cached so later
		// getters skip the lookup.
		if (_requestQueue == null) {
			_requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
		}
		if (_imageLoader == null) {
			_imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
		}
	}
}
