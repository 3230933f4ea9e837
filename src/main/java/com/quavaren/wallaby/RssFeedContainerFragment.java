/*
 * Pages through a feature's feed items in a ViewPager, with one child RssFeedItemFragment per
 * item. onCreateView reads the feature, positions and favorites flag from the arguments on first
 * creation, or from the saved state afterwards. It then loads the items from the favorites list or
 * the feature's cache. onActivityCreated attaches the adapter, which records the page shown so
 * that onSaveInstanceState can persist it.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;

import java.util.List;

public class RssFeedContainerFragment extends Fragment  {
	public List<FeedItem> _feedItems;
	public ViewPager _viewPager;
	public RssFeed _feature;
	public int _currentPosition;
	public int _initialPosition;
	public boolean _isListFromFavorites;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState == null) {
		    final Bundle arguments = getArguments();
			_feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
			// On first creation, the current page starts at the initial one, which defaults to 0.
			_currentPosition = _initialPosition = arguments.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
			_isListFromFavorites = arguments.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		} else {
			_feature = savedInstanceState.getParcelable("com.quavaren.wallaby.FEATURE");
			_initialPosition = savedInstanceState.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
			// The current position is read with the same key string used when saving. If no value
			// is stored, it falls back to the initial position.
			_currentPosition = savedInstanceState.getInt("comm.quavaren.wallaby.CURRENT_POSITION", _initialPosition);
			_isListFromFavorites = savedInstanceState.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		}
		if (_isListFromFavorites) {
		    _feedItems = FavoriteManager.getInstance(getActivity(), _feature._id, false).getFavorites();
		} else {
		    _feedItems = _feature.getCachedList(false);
		}
		// Returning null leaves the fragment without a view, so _viewPager stays null and
		// onActivityCreated skips the adapter.
		if (_feedItems == null) return null;
		View v = inflater.inflate(com.radio.station.WAVA.FM.R.layout.fragment_rss_feed_container, container, false);
		_viewPager = (ViewPager) v;
		return v;
	}

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (_viewPager != null) {
            final ItemPagerAdapter adapter = new ItemPagerAdapter();
            _viewPager.setAdapter(adapter);
            _viewPager.setCurrentItem(_currentPosition);
        }
    }

    @Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
		outState.putInt("com.quavaren.wallaby.INITIAL_POSITION", _initialPosition);
		outState.putInt("comm.quavaren.wallaby.CURRENT_POSITION", _currentPosition);
		outState.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", _isListFromFavorites);
	}

	public class ItemPagerAdapter extends FragmentStatePagerAdapter {

		public ItemPagerAdapter() {
			super(getChildFragmentManager());
		}

		@Override
		public final int getCount() {
			if (_feedItems != null) {
				return _feedItems.size();
			}
			return 0;
		}

		@Override
		public final Fragment getItem(int position) {
		    RssFeedItemFragment fragment = new RssFeedItemFragment();
			// Each page receives the feature, its index and the favorites flag, not the item
			// itself.
			Bundle args = new Bundle(3);
			args.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
			args.putInt("com.quavaren.wallaby.INDEX", position);
            args.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", _isListFromFavorites);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public final void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Tracks the page the pager settles on. For example, swiping from page 2 to page 3
			// sets _currentPosition to 3, which is the value that gets saved.
			if (_currentPosition != position) {
				_currentPosition = position;
			}
		}
	}
}
