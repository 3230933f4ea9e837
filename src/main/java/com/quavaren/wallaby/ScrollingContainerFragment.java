/*
 * Builds a scrolling screen from the feature list passed in the fragment arguments, sorting each
 * feature by display type into banners, positioned content, date-merged lists and repeating
 * inserts. Banner fragments get generated FrameLayout containers in the outer layout, and the
 * remaining content goes into one scroll container as child fragments or as rows inflated straight
 * from list adapters. Each list child reports its adapter through onListFeatureReady, and a
 * ListFeatureObserver then keeps that adapter's rows in sync. Row positions are worked out from
 * the per-feature sizes plus the size of the date block. Repeating features are removed before any
 * rows move and put back afterwards, so every index calculation sees only feature rows.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.ArraySet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;

import com.quavaren.wallaby.databinding.FragmentScrollingContainerBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.talvetix.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scroll-container children run in this order: views of INLINE_BY_POSITION features, then the
 * merged date rows, then views of TOP_CONTENT and BOTTOM_CONTENT features, with repeating feature
 * views placed between them afterwards.
 */
@SuppressWarnings("rawtypes")
public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {

    /**
     * The container feature whose colors and name this fragment uses; onCreateView reads it from
     * the arguments only when it has not been set already.
     */
    public ScrollingContainer _feature;

    /**
     * Wrappers of INLINE_BY_DATE features, used to match the feature id in list callbacks to an
     * observer; their rows are counted in _dateItemSize rather than in these sizes.
     */
    public final ArrayList<FeatureWrapper> _dateFeatures = new ArrayList<>();
    /**
     * One observer per ready date adapter; loadFromDateAdapters merges every adapter in this list.
     */
    public final ArrayList<ListFeatureObserver> _dateObservers = new ArrayList<>();
    /**
     * Observers of non-date list adapters, unregistered in onDestroyView so adapters stop calling
     * into a view that no longer exists.
     */
    private final ArrayList<ListFeatureObserver> _nonDateObservers = new ArrayList<>();
    /**
     * Ids of non-date features whose fragment turned out to be a list, added in
     * addScrollingFeature.
     */
    public final ArraySet<Integer> _nonDateListFeatures = new ArraySet<>();
    /**
     * Ids of non-date list features that have delivered their adapter and rows.
     */
    public final ArraySet<Integer> _completeNonDateListFeatures = new ArraySet<>();

    /**
     * Outer layout that holds the banner containers around the scroller.
     */
    public LinearLayout _mainContents;

    // Note: Sorted by order
    public ArrayList<FeatureWrapper> _scrollingFeatures;
    /**
     * Repeating features sorted by order; addRepeatingFeatures does nothing while this is null or
     * empty.
     */
    public ArrayList<RepeatingWrapper> _repeatingFeatures;
    // Location to separate date features from inline features for positioning
    public int _mainScrollWrapperIndex = 0;
    // Most recent size of _dateFeatures items
    public int _dateItemSize = 0;

    // Used to re-create the banner containers when the view is re-created
    public LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;

    /**
     * Null from onDestroyView until the next onCreateView, which is why the posted runnables check
     * it first.
     */
    public FragmentScrollingContainerBinding binding;

    /**
     * Records a generated banner container id and its placement, so an equivalent FrameLayout can
     * be rebuilt when the view is recreated.
     */
    public static class BannerViewTracker {

        public final int viewId;
        public final boolean isTopBanner;

        public BannerViewTracker(int viewId, boolean isTopBanner) {

            this.viewId = viewId;
            this.isTopBanner = isTopBanner;
        }
    }

    /**
     * Holds a repeating feature with its interval, read from the "show_before" setting, and
     * whether it appears only at the first interval, read from "show_once".
     */
    public static class RepeatingWrapper implements Comparable {

        public final Feature feature;
        public final int repeatingCount;
        public final boolean isOnlyOnce;

        public RepeatingWrapper(Feature feature) {
            this.feature = feature;
            // Non-repeating display types get a count of 0; only INLINE_REPEATING features are
            // wrapped, and addRepeatingFeatures divides by this count.
            this.repeatingCount = feature._displayType == Feature.DisplayType.INLINE_REPEATING
                    ? Feature.getSettingInt(feature._settings, "show_before") : 0;

            this.isOnlyOnce = feature._displayType == Feature.DisplayType.INLINE_REPEATING
                    && feature.getSettingBoolean("show_once");
        }

        /**
         * Orders by feature _order so Collections.sort gives ascending order; comparing against
         * any other type throws ClassCastException from the cast.
         */
        @Override
        public int compareTo(Object o) {
            RepeatingWrapper wrapper = (RepeatingWrapper) o;
            return Integer.compare(this.feature._order, wrapper.feature._order);
        }
    }

    /**
     * Pairs a feature with the number of child views it occupies in the scroll container, which is
     * what the index arithmetic sums.
     */
    public static class FeatureWrapper implements Comparable {

        public final Feature feature;
        public int size;

        public FeatureWrapper(Feature feature) {
            this.feature = feature;
            // A plain fragment adds one view; list features reset this to 0 until their adapter
            // reports its count.
            this.size = 1;
        }

        @Override
        public int compareTo(Object o) {
            FeatureWrapper wrapper = (FeatureWrapper) o;
            return Integer.compare(this.feature._order, wrapper.feature._order);
        }
    }

    /**
     * Inflates the layout, arms a one-shot layout listener that adds content after the first
     * layout, and rebuilds banner containers saved from an earlier view of this same instance.
     */
    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        if (_feature == null) {
            _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }
        Log.d(TAG, "onCreateView " + (savedInstanceState == null ? "no state" : "yes state")
                + " - " + _feature._name);
        binding = FragmentScrollingContainerBinding.inflate(inflater, container, false);
        binding.getRoot().setBackgroundColor(_feature._colors._background);
        _mainContents = binding.getRoot().findViewById(R.id.scrollingContainerItems);

        // Returning false leaves touches unconsumed, so they go on to normal handling.
        binding.getRoot().setOnTouchListener((v, event) -> {
            return false;
        });

        // The listener removes itself, so it runs once per created view; posting defers content
        // creation until the current layout pass has finished.
        binding.scrollingContainerScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The callback can still arrive after onDestroyView has cleared binding.
                if (binding != null) {
                    binding.scrollingContainerScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    binding.scrollingContainerScroller.post(() -> {
                        isLayedOut = true;
                        if (!isContentAdded) {
                            addContentFeatures();
                        }
                    });
                }
            }
        });

        // The tracker map survives onDestroyView, so the containers are recreated with their old
        // ids and addContentFeatures can reuse them for banner ids it has seen before.
        if (_bannerContainerViews != null) {
            // Restarts the top-banner insertion point, because the new layout has no banners in it
            // yet.
            _bannerIndex = 0;
            for (BannerViewTracker tracker : _bannerContainerViews.values()) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = new FrameLayout(getActivity());
                view.setId(tracker.viewId);
                if (tracker.isTopBanner) {
                    _mainContents.addView(view, _bannerIndex++, params); // Top banners should be stacked from top

                } else {
                    _mainContents.addView(view, params);
                }
            }
        }

        return binding.getRoot();
    }

    /**
     * Set when content is added for the current view; onDestroyView resets both flags so a new
     * view gets its content again.
     */
    public boolean isContentAdded = false;
    public boolean isLayedOut = false;

    /**
     * Handles the case where layout finished before the fragment resumed; the isContentAdded check
     * stops a second run.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isLayedOut && !isContentAdded) {
            // Content is only added once the scroller has been laid out
            addContentFeatures();
        }
    }

    // Index for top banners
    public int _bannerIndex = 0;

    /**
     * Sorts the argument contents by display type, creates or reuses banner containers, and adds
     * every child fragment in one transaction. It then queues addRepeatingFeatures to run after
     * the commit.
     */
    @SuppressWarnings("ConstantConditions")
    public void addContentFeatures() {
        // Clears repeating views left from an earlier pass before the layout is rebuilt.
        removeRepeatingFeatures();
        isContentAdded = true;
        ArrayList<Feature> contents = getArguments().getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        // With no contents list only isContentAdded changes; banners and lists stay untouched.
        if (contents == null) {
            return;
        }

        int size = contents.size();
        ArrayList<Feature> bannerContents = new ArrayList<>(size);
        ArrayList<FeatureWrapper> mainContents = new ArrayList<>(size);
        ArrayList<FeatureWrapper> bottomContents = new ArrayList<>(size);
        _dateFeatures.clear();
        ArrayList<FeatureWrapper> headContents = new ArrayList<>(size);
        _repeatingFeatures = new ArrayList<>(size);

        for (Feature feature : contents) {
            switch (feature._displayType) {
                case TOP_BANNER:
                case BOTTOM_BANNER:
                    bannerContents.add(feature);
                    break;
                case INLINE_BY_POSITION:
                    mainContents.add(new FeatureWrapper(feature));
                    break;
                case BOTTOM_CONTENT:
                    bottomContents.add(new FeatureWrapper(feature));
                    break;
                case INLINE_BY_DATE:
                    _dateFeatures.add(new FeatureWrapper(feature));
                    break;
                case TOP_CONTENT:
                    headContents.add(new FeatureWrapper(feature));
                    break;
                case INLINE_REPEATING:
                    _repeatingFeatures.add(new RepeatingWrapper(feature));
                    break;
            }
        }

        Collections.sort(bannerContents);
        Collections.sort(mainContents);
        Collections.sort(bottomContents);
        Collections.sort(headContents);
        Collections.sort(_repeatingFeatures);

        // Boundary in _scrollingFeatures after the INLINE_BY_POSITION wrappers, where the date
        // rows start; for example 2 positional features give 2.
        _mainScrollWrapperIndex = mainContents.size();
        // Capacity hint
        int numScrollWrappers = mainContents.size() + bottomContents.size() + headContents.size();
        _scrollingFeatures = new ArrayList<>(numScrollWrappers);
        _scrollingFeatures.addAll(mainContents);
        _scrollingFeatures.addAll(headContents);
        _scrollingFeatures.addAll(bottomContents);

        _dateObservers.clear();
        _nonDateListFeatures.clear();
        _completeNonDateListFeatures.clear();

        boolean init = false;
        // The tracker map is created only once per fragment instance; init then forces a new
        // container for every banner in this first pass.
        if (_bannerContainerViews == null) {
            int numBanners = bannerContents.size();
            // Note: elements returned in order added
            _bannerContainerViews = new LinkedHashMap<>(numBanners);
            init = true;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        for (Feature bannerFeature : bannerContents) {
            int viewId = -1;
            Integer id = bannerFeature._id;
            // Unseen banner ids get a freshly generated container, while known ids reuse the
            // tracked view id, which onCreateView has already recreated.
            if (init || !_bannerContainerViews.containsKey(id)) {
                viewId = ViewUtils.generateViewId();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                View view = new FrameLayout(getActivity());
                view.setId(viewId);
                if (bannerFeature._displayType == Feature.DisplayType.TOP_BANNER) {
                    _mainContents.addView(view, _bannerIndex++, params); // Top banners should be stacked from top
                    _bannerContainerViews.put(id, new BannerViewTracker(viewId, true));

                } else {
                    _mainContents.addView(view, params);
                    _bannerContainerViews.put(id, new BannerViewTracker(viewId, false));
                }

            } else {
                BannerViewTracker tracker = _bannerContainerViews.get(id);
                if (tracker != null) {
                    viewId = tracker.viewId;
                }
            }

            // A value of -1 means no container could be resolved, so no fragment is added.
            if (viewId != -1) {
                Fragment fragment = bannerFeature.fragmentForContainer((FeatureSupportInterface) getActivity(), false);
                transaction.add(viewId, fragment);
            }
        }

        // A single scrolling feature with no date features goes into the main container as an
        // ordinary fragment and is never split into rows.
        if (_scrollingFeatures.size() == 1 && _dateFeatures.isEmpty()) {
            addScrollingFeature(transaction, _scrollingFeatures.get(0), true);

        } else {
            for (FeatureWrapper wrapper : _scrollingFeatures) {
                addScrollingFeature(transaction, wrapper, false);
            }

            for (FeatureWrapper dateWrapper : _dateFeatures) {
                Feature dateFeature = dateWrapper.feature;
                Fragment fragment = dateFeature.fragmentForContainer((FeatureSupportInterface) getActivity(), true);
                // Only list fragments are kept; they are added without a container, and their rows
                // appear when onListFeatureReady fires.
                if (fragment instanceof ListFeatureInterface) {
                    dateWrapper.size = 0;
                    ((ListFeatureInterface) fragment).setOnListFeatureReadyListener(this);
                    transaction.add(fragment, null);
                }
            }
        }

        transaction.commit();

        // Removing before posting keeps exactly one pending run, and posting lets the commit run
        // first.
        _handler.removeCallbacks(contentCompleteRunnable);
        _handler.post(contentCompleteRunnable);
    }

    /**
     * With isMain the fragment fills the main container. Otherwise a list fragment is added
     * headless and tracked by id with size 0, and any other fragment adds its single view to the
     * scroll container.
     */
    public void addScrollingFeature(FragmentTransaction transaction, FeatureWrapper wrapper, boolean isMain) {
        if (isMain) {
            Feature mainFeature = wrapper.feature;
            Fragment fragment = mainFeature.fragmentForContainer((FeatureSupportInterface) getActivity(), false);
            transaction.add(R.id.scrollingContainerMain, fragment);

        } else {
            Feature fragFeature = wrapper.feature;
            Fragment fragment = fragFeature.fragmentForContainer((FeatureSupportInterface) getActivity(), true);
            if (fragment instanceof ListFeatureInterface) {
                _nonDateListFeatures.add(fragFeature._id);
                wrapper.size = 0;
                ((ListFeatureInterface) fragment).setOnListFeatureReadyListener(this);
                transaction.add(fragment, null);

            } else {
                transaction.add(R.id.scrollingContainerScrollContainer, fragment);
            }
        }
    }

    /**
     * Logs only; super is not called and nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
    }

    /**
     * Releases view-bound state: clears binding, detaches non-date observers and cancels pending
     * runnables so none of them touch the destroyed layout.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView " + (_feature != null ? _feature._name : "no name"));
        super.onDestroyView();
        binding = null;
        // Unregistering an observer that the adapter does not hold throws IllegalStateException,
        // which is ignored here.
        for (ListFeatureObserver observer : _nonDateObservers) {
            try {
                observer._adapter.unregisterDataSetObserver(observer);
            } catch (IllegalStateException ignore) {
                // Observer was not registered with this adapter
            }
        }
        _nonDateObservers.clear();
        _handler.removeCallbacks(loadFromDateAdaptersRunnable);
        _handler.removeCallbacks(contentCompleteRunnable);
        isLayedOut = false;
        isContentAdded = false;
    }

    /**
     * Main-looper handler; both runnables are removed before each post so they coalesce into a
     * single pending run.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public final Runnable loadFromDateAdaptersRunnable = this::loadFromDateAdapters;

    public final Runnable contentCompleteRunnable = this::addRepeatingFeatures;

    /**
     * Valid only while the view exists, because binding is null outside that window.
     */
    @Override
    public int getContentAreaHeight() {
        return binding.scrollingContainerScroller.getHeight();
    }

    /**
     * Called when a list child has its adapter. Date adapters get a fresh observer and a queued
     * merge. Any other list has its rows inserted at its computed position, its old observers
     * replaced, and its repeating features queued for re-insertion.
     */
    @Override
    public void onListFeatureReady(ListFeatureInterface fragment, Feature feature, BaseAdapter adapter) {
        int id = feature._id;
        if (feature._displayType == Feature.DisplayType.INLINE_BY_DATE
                && adapter instanceof DateAdapterInterface) {
            // Simply replace observer (attached to same array adapter as before)
            // Keeping list of wrappers just to associate unique ids with adapters
            FeatureWrapper wrapper = null;
            for (FeatureWrapper dateWrapper : _dateFeatures) {
                if (id == dateWrapper.feature._id) {
                    wrapper = dateWrapper;
                    break;
                }
            }
            // Ignores ids that do not belong to a date feature from the current contents.
            if (wrapper == null) {
                return;
            }

            // Only the first observer found for this wrapper is dropped, before a new one is
            // registered by the constructor below.
            Iterator<ListFeatureObserver> iter = _dateObservers.iterator();
            while (iter.hasNext()) {
                ListFeatureObserver observer = iter.next();
                if (observer._wrapper == wrapper) {
                    iter.remove();
                    try {
                        adapter.unregisterDataSetObserver(observer);
                    } catch (IllegalStateException e) {
                        // Observer was not registered with this adapter
                    }
                    break;
                }
            }

            ListFeatureObserver observer = new ListFeatureObserver(adapter, wrapper, fragment);
            _dateObservers.add(observer);
            Log.d(LIST_TAG, "onListFeatureReady posting load runnable");
            _handler.removeCallbacks(loadFromDateAdaptersRunnable);
            _handler.post(loadFromDateAdaptersRunnable);

        } else {
            // Walks the preceding wrappers to find the insertion index. For example, main sizes 2
            // and 3, _mainScrollWrapperIndex 2 and _dateItemSize 4 give a first head feature index
            // 2+3+4 = 9.
            int sum = adapter.getCount();
            int index = 0;
            FeatureWrapper foundWrapper = null;
            for (int t = 0; t < _scrollingFeatures.size(); t++) {
                // Date items sit after the main features
                if (t == _mainScrollWrapperIndex) {
                    index += _dateItemSize;
                }
                FeatureWrapper wrapper = _scrollingFeatures.get(t);
                if (id == wrapper.feature._id) {
                    foundWrapper = wrapper;
                    foundWrapper.size = sum;
                    break;
                }
                index += wrapper.size;
            }
            if (foundWrapper == null) {
                return;
            }

            // Rows take the feature's background color, or white when none is set.
            int backgroundColor = feature._colors._background != null
                    ? feature._colors._background : Color.WHITE;

            // Repeating views would shift the computed index, so they are removed before any rows
            // are inserted.
            removeRepeatingFeatures();
            for (int x = 0; x < sum; x++) {
                final int position = x;
                View view = adapter.getView(x, null, binding.scrollingContainerScrollContainer);
                view.setBackgroundColor(backgroundColor);
                view.setOnClickListener(v -> fragment.onListItemClick(position));
                // Incrementing the index places the rows in adapter order from the computed start.
                binding.scrollingContainerScrollContainer.addView(view, index++);
            }
            // Drops every earlier observer of this wrapper or this adapter, so each gets just one
            // registration after the new observer registers itself.
            Iterator<ListFeatureObserver> iter = _nonDateObservers.iterator();
            while (iter.hasNext()) {
                ListFeatureObserver old = iter.next();
                if (old._wrapper == foundWrapper || old._adapter == adapter) {
                    iter.remove();
                    try {
                        old._adapter.unregisterDataSetObserver(old);
                    } catch (IllegalStateException ignore) {
                        // Observer was not registered with this adapter
                    }
                }
            }
            _nonDateObservers.add(new ListFeatureObserver(adapter, foundWrapper, fragment));

            Integer completeId = foundWrapper.feature._id;
            // Marks the feature complete and queues repeating features to be re-added once the
            // pending work has run.
            _completeNonDateListFeatures.add(completeId);
            _handler.removeCallbacks(contentCompleteRunnable);
            _handler.post(contentCompleteRunnable);
        }
    }

    /**
     * Unregisters the date feature's observer before its adapter reloads, so the reload does not
     * set off merges; onListFeatureReady is where this class registers a new one.
     */
    @Override
    public void onListFeatureWillReload(Feature feature, ArrayAdapter adapter) {
        if (feature._displayType == Feature.DisplayType.INLINE_BY_DATE
                && adapter instanceof DateAdapterInterface) {
            // Simply replace observer (attached to same array adapter as before)
            // Keeping list of wrappers just to associate unique ids with adapters
            int id = feature._id;
            FeatureWrapper wrapper = null;
            for (FeatureWrapper dateWrapper : _dateFeatures) {
                if (id == dateWrapper.feature._id) {
                    wrapper = dateWrapper;
                    break;
                }
            }
            if (wrapper == null) {
                return;
            }

            Log.d(LIST_TAG, "onListFeatureWillReload: " + feature._name);

            Iterator<ListFeatureObserver> iter = _dateObservers.iterator();
            while (iter.hasNext()) {
                ListFeatureObserver observer = iter.next();
                if (observer._wrapper == wrapper) {
                    iter.remove();
                    try {
                        adapter.unregisterDataSetObserver(observer);
                    } catch (IllegalStateException ignore) {
                        // Observer was not registered with this adapter
                    }
                    break;
                }
            }
        }
    }

    /**
     * Passes results down to every child fragment, since features start activities on their own
     * behalf.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Starts the activity through the parent fragment when there is one, so the result comes back
     * down the parent's onActivityResult chain.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Shows a detail fragment on the back stack. Once a fullscreen entry is at the top of
     * _displayDeque, later details also go to the fullscreen container; an empty deque peeks as
     * null and counts as normal.
     */
    @Override
    public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType display) {
        @IdRes int containerId;
        Feature.DetailDisplayType topDisplay = _displayDeque.peekFirst();
        if (topDisplay == Feature.DetailDisplayType.FULLSCREEN
                || display == Feature.DetailDisplayType.FULLSCREEN) {
            containerId = R.id.scrollingContainerFull;
            _displayDeque.addFirst(Feature.DetailDisplayType.FULLSCREEN);

        } else {
            containerId = R.id.scrollingContainerMain;
            _displayDeque.addFirst(Feature.DetailDisplayType.NORMAL);
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(containerId, fragment);
        // Marking it primary navigation lets its child fragment manager handle back-stack pops
        // first.
        if (fragment instanceof FeatureWithNav) {
            transaction.setPrimaryNavigationFragment(fragment);
        }
        transaction.commit();
    }

    // Tag key marking the container views of repeating features
    private static final int repeatingFeatureTag = R.id.repeatingFeatureTag;

    /**
     * Inserts a container view and fragment after every repeatingCount-th existing child. With
     * count 3 and 7 children, views go in at index 3 and then at 6+1 = 7, where offset accounts
     * for the earlier insert; with show_once only the first is added.
     */
    public void addRepeatingFeatures() {
        if (binding == null) {
            return;
        }
        if (_repeatingFeatures == null || _repeatingFeatures.isEmpty()) {
            return;
        }

        Log.d(LIST_TAG, "addRepeatingFeatures");
        // Counted before inserting, so new views do not extend the loop.
        int topCount = binding.scrollingContainerScrollContainer.getChildCount();
        int offset = 0;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);
        for (int x = 1; x <= topCount; x++) {
            for (RepeatingWrapper wrapper : _repeatingFeatures) {
                // When several features match the same x, each goes after the previous one because
                // offset grows, which keeps their sorted order.
                if (x % wrapper.repeatingCount == 0
                        && (!wrapper.isOnlyOnce || x == wrapper.repeatingCount)) {
                    Fragment fragment = wrapper.feature.fragmentForContainer((FeatureSupportInterface) getActivity(), true);
                    @IdRes int viewId = View.generateViewId();

                    FragmentContainerView view = new FragmentContainerView(requireContext());
                    view.setId(viewId);
                    view.setTag(repeatingFeatureTag, new Object());
                    binding.scrollingContainerScrollContainer.addView(view, x + offset,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)
                    );
                    transaction.add(viewId, fragment);
                    offset++;
                }
            }
        }

        transaction.commit();
    }

    /**
     * Removes every tagged repeating view along with its fragment; callers run this before
     * changing rows so positions count feature rows only.
     */
    public void removeRepeatingFeatures() {
        if (binding == null) {
            return;
        }
        int startCount = binding.scrollingContainerScrollContainer.getChildCount();
        Log.d(LIST_TAG, "removeRepeatingFeatures: " + startCount);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);
        // Going backwards means a removal never shifts children not yet visited.
        for (int x = startCount - 1; x >= 0; x--) {
            View view = binding.scrollingContainerScrollContainer.getChildAt(x);
            Object tag = view.getTag(repeatingFeatureTag);
            if (tag != null) {

                binding.scrollingContainerScrollContainer.removeViewAt(x);
                if (view instanceof FragmentContainerView) {
                    Fragment fragment = ((FragmentContainerView) view).getFragment();
                    if (fragment != null) {
                        transaction.remove(fragment);
                    }
                }
            }
        }
        transaction.commit();
    }

    // Merges the items of all date adapters, newest first
    public void loadFromDateAdapters() {
        if (binding == null) {
            return;
        }
        removeRepeatingFeatures();
        int numDateFrags = _dateObservers.size();
        Map<ListFeatureObserver, Integer> positions = new HashMap<>(numDateFrags);
        int oldDateSize = _dateItemSize;
        int newDateSize = 0;
        for (ListFeatureObserver observer : _dateObservers) {
            newDateSize += observer._adapter.getCount();
            positions.put(observer, 0);
        }
        Log.d(LIST_TAG, "loadFromDateAdapters oldSize = " + oldDateSize
                + ", newSize = " + newDateSize + ", num adapters = " + positions.size());

        // The date block starts after all INLINE_BY_POSITION rows.
        int startIndex = 0;
        for (int t = 0; t < _mainScrollWrapperIndex; t++) {
            startIndex += _scrollingFeatures.get(t).size;
        }
        _dateItemSize = newDateSize;

        // Removes the previous block of oldDateSize rows before the new rows are inserted.
        if (binding.scrollingContainerScrollContainer.getChildCount() > 0) {
            binding.scrollingContainerScrollContainer.removeViews(startIndex, oldDateSize);
        }

        // Each round picks the adapter whose current item is newest, and drops adapters that are
        // used up; the loop ends when none remain.
        while (!positions.isEmpty()) {
            Iterator<ListFeatureObserver> iterator = positions.keySet().iterator();
            ListFeatureObserver foundObserver = null;
            Date nextDate = null;
            while (iterator.hasNext()) {
                ListFeatureObserver observer = iterator.next();
                Integer index = positions.get(observer);
                if (index == null) {
                    continue;
                }
                if (index >= observer._adapter.getCount()) {
                    iterator.remove();
                } else {
                    Adapter adapter = observer._adapter;
                    if (foundObserver == null) {
                        foundObserver = observer;
                        nextDate = ((DateAdapterInterface) adapter).getDateForItem(index);

                    } else {
                        Date thisDate = ((DateAdapterInterface) adapter).getDateForItem(index);
                        // A tie keeps the adapter met earlier in HashMap iteration, whose order is
                        // not specified.
                        if (thisDate.after(nextDate)) {
                            foundObserver = observer;
                            nextDate = thisDate;
                        }
                    }
                }
            }

            if (foundObserver == null) {
                break;
            }
            Integer index = positions.get(foundObserver);
            if (index == null) {
                continue;
            }
            Adapter adapter = foundObserver._adapter;
            long id = adapter.getItemId(index);
            positions.put(foundObserver, index + 1);

            Integer backgroundColor = foundObserver._wrapper.feature._colors._background;
            int color = backgroundColor == null ? Color.WHITE : backgroundColor;
            View view = adapter.getView(index, null, binding.scrollingContainerScrollContainer);
            view.setBackgroundColor(color);
            ListFeatureInterface itemFragment = foundObserver._fragment;
            // The captured index is the adapter position of this row, so clicks report that
            // position.
            view.setOnClickListener(v -> itemFragment.onListItemClick(index));
            binding.scrollingContainerScrollContainer.addView(view, startIndex++);
        }
        // Repeating features were removed at the start and are queued to be added back.
        _handler.removeCallbacks(contentCompleteRunnable);
        _handler.post(contentCompleteRunnable);
    }

    /**
     * Tracks one adapter's rows in the scroll container. The constructor registers it with the
     * adapter, so every construction has to be paired with an unregister.
     */
    public class ListFeatureObserver extends DataSetObserver {

        public final ListFeatureInterface _fragment;
        public final Adapter _adapter;
        public final FeatureWrapper _wrapper;
        /**
         * Detached views grouped by view type, later passed to getView as convertView.
         */
        public final SparseArray<Deque<View>> _viewCaches;
        /**
         * Position to view type last bound by onChanged; positions not yet bound read
         * Integer.MIN_VALUE.
         */
        public final SparseIntArray _viewTypeMap;

        public ListFeatureObserver(BaseAdapter adapter, FeatureWrapper wrapper, ListFeatureInterface fragment) {
            _wrapper = wrapper;
            _adapter = adapter;
            _fragment = fragment;
            adapter.registerDataSetObserver(this);
            int numViewTypes = adapter.getViewTypeCount();
            _viewCaches = new SparseArray<>(numViewTypes);
            _viewTypeMap = new SparseIntArray();
        }

        /**
         * Date adapters rebuild the whole merged block. Other adapters are updated in place:
         * surplus rows are cached, existing rows are rebound with type-matched views, new rows are
         * created, and then repeating features are added again at once.
         */
        @Override
        public void onChanged() {
            Feature feature = _wrapper.feature;
            if (feature._displayType == Feature.DisplayType.INLINE_BY_DATE) {
                Log.d(LIST_TAG, "onChanged from " + feature._name);
                loadFromDateAdapters();

            } else {
                int oldSize = _wrapper.size;
                removeRepeatingFeatures();
                int newSize = _adapter.getCount();

                // Same index walk as in onListFeatureReady, with the new size stored on the
                // wrapper as it is found.
                int index = 0;
                for (int t = 0; t < _scrollingFeatures.size(); t++) {
                    // Date items sit after the main features
                    if (t == _mainScrollWrapperIndex) {
                        index += _dateItemSize;
                    }
                    FeatureWrapper wrapper = _scrollingFeatures.get(t);
                    if (_wrapper == wrapper) {
                        _wrapper.size = newSize;
                        break;
                    }
                    index += wrapper.size;
                }

                // Each removal pulls the next surplus row down to index+newSize. For example, old
                // 5, new 3 and index 10 remove the child at 13 twice.
                if (newSize < oldSize) {
                    // Surplus views shift down as each one is removed
                    for (int x = newSize; x < oldSize; x++) {
                        View view = binding.scrollingContainerScrollContainer.getChildAt(index + newSize);
                        if (view != null) {
                            binding.scrollingContainerScrollContainer.removeViewAt(index + newSize);
                            int oldViewType = _viewTypeMap.get(x, Integer.MIN_VALUE);
                            if (oldViewType > Integer.MIN_VALUE) {
                                Deque<View> cache = _viewCaches.get(oldViewType);
                                if (cache == null) {
                                    cache = new ArrayDeque<>();
                                    _viewCaches.put(oldViewType, cache);
                                }
                                Log.d(LIST_TAG, "view added to cache for type " + oldViewType);
                                cache.add(view);
                            }
                        }
                    }
                }

                int backgroundColor = feature._colors._background != null
                        ? feature._colors._background : Color.WHITE;

                for (int x = 0; x < newSize; x++) {
                    View view;
                    // Existing rows are taken out at index and put back at the same index once
                    // rebound.
                    if (x < oldSize) {
                        view = binding.scrollingContainerScrollContainer.getChildAt(index);
                        binding.scrollingContainerScrollContainer.removeViewAt(index);
                    } else {
                        view = null;
                    }
                    int oldViewType = _viewTypeMap.get(x, Integer.MIN_VALUE);
                    int newViewType = _adapter.getItemViewType(x);
                    _viewTypeMap.put(x, newViewType);
                    // A type that differs from the recorded one, including the unrecorded
                    // MIN_VALUE, sends the old view to its type's cache, or discards it when
                    // unrecorded, so getView never gets a view of the wrong type.
                    if (view != null && oldViewType != newViewType) {
                        if (oldViewType > Integer.MIN_VALUE) {
                            Deque<View> cache = _viewCaches.get(oldViewType);
                            if (cache == null) {
                                cache = new ArrayDeque<>();
                                _viewCaches.put(oldViewType, cache);
                            }
                            Log.d(LIST_TAG, "view added to cache for type " + oldViewType);
                            cache.add(view);
                        }
                        view = null;
                    }
                    if (view == null) {
                        Deque<View> cache = _viewCaches.get(newViewType);
                        if (cache != null) {
                            view = cache.poll();
                        }
                        Log.d(LIST_TAG, view == null
                                ? ("no view in cache for type " + newViewType)
                                : ("view retrieved from cache for type " + newViewType));
                    }
                    final int position = x;
                    // The adapter may reuse the passed view or return a new one; either way the
                    // result is inserted.
                    view = _adapter.getView(x, view, binding.scrollingContainerScrollContainer);
                    view.setBackgroundColor(backgroundColor);
                    view.setOnClickListener(v -> _fragment.onListItemClick(position));
                    binding.scrollingContainerScrollContainer.addView(view, index++);
                }

                addRepeatingFeatures();
            }
        }
    }

    /**
     * TAG is used for lifecycle logs and LIST_TAG for row and repeating-layout logs.
     */
    private final static String TAG = "ScrollingContainerFragment";
    private final static String LIST_TAG = "ScrollingContainer";
}
