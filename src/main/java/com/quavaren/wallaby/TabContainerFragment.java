/*
 * Shows up to five tab buttons beside a content area and puts the fragment of the chosen child
 * feature in that area. onAttach takes the host's support and image interfaces and reads the
 * feature and its children from the arguments. onCreateView places the bar on top or at the bottom
 * and fills one button per child from _tabOffset on, and onViewCreated restores the selection or
 * selects the initial child. selectChild swaps the root content and empties the child back stack,
 * showFeatureContentFragment stacks more content above it, and updateTabs restyles the buttons
 * from _selectedIndex.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.databinding.FragmentTabContainerBinding;
import com.quavaren.wallaby.databinding.ItemTabButtonBinding;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.TabContainer;

import java.util.ArrayList;

/**
 * A bar of up to five tabs, on top or at the bottom, each showing one of the tab container's child features in
 * the content area. Content opened from a tab is stacked in the content area; choosing the selected tab again goes
 * back to its start. With the first child hidden, that child shows first and has no tab.
 */
public class TabContainerFragment extends FeatureContainerFragment implements View.OnClickListener {

    private static final String TAG = "TabContainerFragment";
    /**
     * Saved-state key for _selectedIndex, read back in onViewCreated.
     */
    private static final String STATE_SELECTED = "com.quavaren.wallaby.SELECTED_TAB";
    /** Height of the tab bar when the feature doesn't set one, in dp */
    private static final int DEFAULT_NAV_HEIGHT = 56;
    private static final int MAX_TABS = 5;

    public TabContainer _feature;
    public ArrayList<Feature> _contents;
    public FeatureSupportInterface _featureSupport;
    public VolleyProvider _volleyProvider;
    public FragmentTabContainerBinding binding;
    /**
     * The five button bindings in layout order; button i shows child i + _tabOffset. Null while
     * there is no view.
     */
    public ItemTabButtonBinding[] _tabs;
    /** Index in _contents of the first child that has a tab */
    public int _tabOffset;
    /** Index in _contents of the child shown, -1 before one is */
    public int _selectedIndex = -1;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must provide both interfaces; otherwise attaching fails at once with a
        // message naming the context.
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement FeatureSupportInterface and VolleyProvider");
        }
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }
        // The feature is required, the child list is not: a missing list becomes empty, which
        // hides every tab and selects nothing.
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _contents = args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        if (_contents == null) {
            _contents = new ArrayList<>(0);
        }
        // Example: first child hidden and three children gives 1, so the tabs show children 1 and
        // 2. With no children the offset stays 0.
        _tabOffset = _feature.firstChildHidden && !_contents.isEmpty() ? 1 : 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentTabContainerBinding.inflate(inflater, container, false);
        // Consumes every touch on the root so touches don't reach views lying under this
        // container.
        binding.getRoot().setOnTouchListener((v, event) -> true);
        binding.getRoot().setBackgroundColor(_feature._colors._background);
        binding.tabContainerNavBackground.setBackgroundColor(_feature.navBackgroundColor);

        // A non-positive navHeight counts as unset. Example: 56 dp at a density of 2.0 rounds to
        // 112 px.
        int navHeight = _feature.navHeight > 0 ? _feature.navHeight : DEFAULT_NAV_HEIGHT;
        int navHeightPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, navHeight,
                getResources().getDisplayMetrics()));
        ConstraintLayout.LayoutParams content =
                (ConstraintLayout.LayoutParams) binding.tabContainerContent.getLayoutParams();
        // At the top, the content's constraints are switched so it sits between guide 2 and the
        // parent's bottom.
        if (_feature.navAtTop) {
            // guide 1 at the top edge, guide 2 below the bar; the content fills the rest
            binding.tabContainerGuide1.setGuidelineBegin(0);
            binding.tabContainerGuide2.setGuidelineBegin(navHeightPx);
            content.topToTop = ConstraintLayout.LayoutParams.UNSET;
            content.topToBottom = R.id.tab_container_guide_2;
            content.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            content.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        } else {
            // At the bottom, guide 1 sits the bar's height above the bottom edge and guide 2 on
            // it; the content keeps the constraints it has from the layout.
            binding.tabContainerGuide1.setGuidelineEnd(navHeightPx);
            binding.tabContainerGuide2.setGuidelineEnd(0);
        }
        binding.tabContainerContent.setLayoutParams(content);

        _tabs = new ItemTabButtonBinding[]{binding.tabOne, binding.tabTwo, binding.tabThree, binding.tabFour,
                binding.tabFive};
        int foreground = _feature._colors._foreground;
        for (int i = 0; i < MAX_TABS; i++) {
            ItemTabButtonBinding tab = _tabs[i];
            // Example: with offset 1 and three children, buttons 0 and 1 show children 1 and 2,
            // and buttons 2 to 4 are hidden.
            int index = i + _tabOffset;
            if (index >= _contents.size()) {
                tab.rootView.setVisibility(View.GONE);
                continue;
            }
            Feature child = _contents.get(index);
            // The tag carries the child index for onClick; hidden buttons get no tag or listener,
            // so they select nothing.
            tab.rootView.setTag(index);
            tab.rootView.setOnClickListener(this);
            tab.textItemTabButton.setText(child._name);
            tab.textItemTabButton.setTextColor(foreground);
            tab.textItemTabButton.setVisibility(_feature.textShown ? View.VISIBLE : View.GONE);
            // An image loads only when the feature shows images and the child has a non-empty URL;
            // otherwise the image view is removed from layout.
            if (_feature.imageShown && child._image != null && !child._image.isEmpty()) {
                tab.imageItemTabButton.setScaleType(_feature.imageScaleFill
                        ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                tab.imageItemTabButton.setImageUrl(child._image, _volleyProvider.getImageLoader());
            } else {
                tab.imageItemTabButton.setVisibility(View.GONE);
            }
        }
        // Example: offset 1 and seven children wants six tabs, above five, so child 6 gets no
        // button.
        if (_contents.size() - _tabOffset > MAX_TABS) {
            Log.w(TAG, _feature._name + " has more children than tabs: " + _contents.size());
        }
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored state brings back the index; a view rebuilt while its child fragments live
        // keeps the selection; a first start selects the initial child.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED)) {
            // the child fragments come back by themselves
            _selectedIndex = savedInstanceState.getInt(STATE_SELECTED);
            updateTabs();
        } else if (_selectedIndex >= 0 && getChildFragmentManager().findFragmentById(R.id.tab_container_content) != null) {
            // view made again (back from content shown over this one): the child fragments are still there
            updateTabs();
        } else if (!_contents.isEmpty()) {
            // initialChildIndex is clamped to the last child: 4 with three children selects 2. A
            // negative value selects nothing, as selectChild ignores it.
            int initial = Math.min(_feature.initialChildIndex, _contents.size() - 1);
            selectChild(initial);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 as well when nothing was selected; onViewCreated then restores -1 and only
        // restyles the tabs.
        outState.putInt(STATE_SELECTED, _selectedIndex);
    }

    @Override
    public void onDestroyView() {
        // The binding and buttons are dropped with the view; updateTabs checks _tabs for null, so
        // calls between views do nothing.
        super.onDestroyView();
        binding = null;
        _tabs = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Integer) {
            selectChild((Integer) view.getTag());
        }
    }

    /**
     * Shows the child at index in the content area. A child without a fragment (a call, a link opened outside) is
     * selected as it would be from a menu, and the shown tab stays. The shown child goes back to its start.
     */
    public void selectChild(int index) {
        // Out-of-range indexes, including -1, are ignored.
        if (index < 0 || index >= _contents.size()) {
            return;
        }
        FragmentManager manager = getChildFragmentManager();
        // Choosing the shown child again pops all stacked content back to its root fragment and
        // clears _displayDeque, which tracks the stacked entries.
        if (index == _selectedIndex) {
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                _displayDeque.clear();
            }
            return;
        }

        Feature child = _contents.get(index);
        Fragment fragment = child.fragmentForContainer(_featureSupport, false);
        // A child with no in-container fragment, shown outside or empty acts through onSelected;
        // _selectedIndex is unchanged, so the highlighted tab stays.
        if (fragment == null || child._detailDisplayType == Feature.DetailDisplayType.EXTERNAL
                || child instanceof EmptyFeature) {
            child.onSelected(requireContext(), _featureSupport);
            return;
        }

        // Stacked content of the old tab is popped at once, before the new root goes in. The
        // replace isn't put on the back stack, so Back does not return to the previous tab.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        _displayDeque.clear();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.tab_container_content, fragment);
        // As primary navigation fragment, a FeatureWithNav takes back presses through its own
        // child fragment manager.
        if (fragment instanceof FeatureWithNav) {
            transaction.setPrimaryNavigationFragment(fragment);
        }
        transaction.commit();
        _selectedIndex = index;
        updateTabs();
    }

    /** Marks the tab of the shown child, in the way the feature's select style says. */
    public void updateTabs() {
        if (_tabs == null) {
            return;
        }
        int foreground = _feature._colors._foreground;
        int selectionColor = _feature.navSelectionColor;
        for (int i = 0; i < MAX_TABS; i++) {
            ItemTabButtonBinding tab = _tabs[i];
            // Example: offset 1 and _selectedIndex 2 marks button 1; _selectedIndex 0 with offset
            // 1 marks no button.
            boolean selected = i + _tabOffset == _selectedIndex;
            tab.rootView.setSelected(selected);
            if (_feature.navStyle == 1) {
                // style 1: the selected tab is filled with the selection color
                tab.rootView.setBackgroundColor(selected ? selectionColor : Color.TRANSPARENT);
            } else {
                // otherwise its text and icon take the selection color
                int color = selected ? selectionColor : foreground;
                tab.textItemTabButton.setTextColor(color);
                // Cropped images keep their own colors; fit-centered ones are tinted SRC_IN so
                // only their shape takes the color.
                if (!_feature.imageScaleFill) {
                    tab.imageItemTabButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType) {
        // Fullscreen content goes to the host and isn't stacked here.
        if (displayType == Feature.DetailDisplayType.FULLSCREEN) {
            // over the whole screen, tabs included
            _featureSupport.showFeatureContentFragment(fragment);
            return;
        }
        // Each stacked entry adds a front entry to _displayDeque matching its back-stack entry;
        // selectChild clears both together.
        _displayDeque.addFirst(Feature.DetailDisplayType.NORMAL);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // On the back stack, so Back restores the previous content of this tab.
        transaction.addToBackStack(null);
        transaction.replace(R.id.tab_container_content, fragment);
        if (fragment instanceof FeatureWithNav) {
            transaction.setPrimaryNavigationFragment(fragment);
        }
        transaction.commit();
    }

    @Override
    public int getContentAreaHeight() {
        // 0 while there is no view.
        return binding != null ? binding.tabContainerContent.getHeight() : 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to each child fragment, so the shown content receives them too.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void startActivityForResult(@NonNull Intent intent, int requestCode) {
        // A request goes through the parent fragment when there is one, so the result is delivered
        // to that fragment; with no parent this fragment starts it itself.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }
}
