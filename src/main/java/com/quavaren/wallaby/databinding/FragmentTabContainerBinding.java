/*
 * Binds a tab screen made of a ConstraintLayout root, a content FrameLayout, two Guidelines, a
 * navigation background and five tab buttons. Each tab is itself a small layout, so bind finds the
 * tab's view and at once binds it through ItemTabButtonBinding, nesting one binding per tab inside
 * this one. inflate creates the tree from fragment_tab_container and passes it to bind. Any absent
 * id, here or inside a tab, ends in a NullPointerException that names it.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

public final class FragmentTabContainerBinding {

    /**
     * The five tabs share one type and the two guidelines share another, so argument order alone
     * ties each view to its field; bind passes the tabs in the order one, five, four, three, two.
     */
    public FragmentTabContainerBinding(@NonNull ConstraintLayout rootView,
                                       @NonNull ItemTabButtonBinding tabOne,
                                       @NonNull ItemTabButtonBinding tabFive,
                                       @NonNull ItemTabButtonBinding tabFour,
                                       @NonNull ItemTabButtonBinding tabThree,
                                       @NonNull ItemTabButtonBinding tabTwo,
                                       @NonNull FrameLayout tabContainerContent,
                                       @NonNull Guideline tabContainerGuide1,
                                       @NonNull Guideline tabContainerGuide2,
                                       @NonNull View tabContainerNavBackground) {
        this.rootView = rootView;
        this.tabOne = tabOne;
        this.tabFive = tabFive;
        this.tabFour = tabFour;
        this.tabThree = tabThree;
        this.tabTwo = tabTwo;
        this.tabContainerContent = tabContainerContent;
        this.tabContainerGuide1 = tabContainerGuide1;
        this.tabContainerGuide2 = tabContainerGuide2;
        this.tabContainerNavBackground = tabContainerNavBackground;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * The navigation tabs, from the start of the bar.
     */
    @NonNull
    public final ItemTabButtonBinding tabOne;

    @NonNull
    public final ItemTabButtonBinding tabFive;

    @NonNull
    public final ItemTabButtonBinding tabFour;

    @NonNull
    public final ItemTabButtonBinding tabThree;

    @NonNull
    public final ItemTabButtonBinding tabTwo;

    /**
     * Container for the tab content.
     */
    @NonNull
    public final FrameLayout tabContainerContent;

    /**
     * The edge of the navigation bar next to the content.
     */
    @NonNull
    public final Guideline tabContainerGuide1;

    /**
     * The outer edge of the navigation bar.
     */
    @NonNull
    public final Guideline tabContainerGuide2;

    /**
     * The background view for the navigation bar.
     */
    public final View tabContainerNavBackground;

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTabContainerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with false so that root is the ConstraintLayout itself, which bind casts; a
        // true attachToParent then needs a non-null parent for addView.
        View root = inflater.inflate(R.layout.fragment_tab_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every lookup is required, including all five tabs; because the order is fixed, the error
     * reports the first missing id in that order, which is not always the only missing one.
     */
    @NonNull
    public static FragmentTabContainerBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, so a missing view can be named in the exception
        int id;
        missingId:
        {
            id = R.id.tab_one;
            View tabOne = ViewBindings.findChildViewById(rootView, id);
            if (tabOne == null) {
                break missingId;
            }
            // ItemTabButtonBinding.bind throws its own exception if the tab lacks its image or
            // text view, so that message names the inner id rather than tab_one; it also casts the
            // tab view to LinearLayout.
            ItemTabButtonBinding binding_tabOne = ItemTabButtonBinding.bind(tabOne);

            // The tabs are searched in the order one, five, four, three, two, so if tab_four and
            // tab_two are both absent, the failure names tab_four.
            id = R.id.tab_five;
            View tabFive = ViewBindings.findChildViewById(rootView, id);
            if (tabFive == null) {
                break missingId;
            }
            ItemTabButtonBinding binding_tabFive = ItemTabButtonBinding.bind(tabFive);

            id = R.id.tab_four;
            View tabFour = ViewBindings.findChildViewById(rootView, id);
            if (tabFour == null) {
                break missingId;
            }
            ItemTabButtonBinding binding_tabFour = ItemTabButtonBinding.bind(tabFour);

            id = R.id.tab_three;
            View tabThree = ViewBindings.findChildViewById(rootView, id);
            if (tabThree == null) {
                break missingId;
            }
            ItemTabButtonBinding binding_tabThree = ItemTabButtonBinding.bind(tabThree);

            id = R.id.tab_two;
            View tabTwo = ViewBindings.findChildViewById(rootView, id);
            if (tabTwo == null) {
                break missingId;
            }
            ItemTabButtonBinding binding_tabTwo = ItemTabButtonBinding.bind(tabTwo);

            // Reached only when all five tabs have bound; the remaining four views are plain
            // lookups with no nested binding.
            id = R.id.tab_container_content;
            FrameLayout tabContainerContent = ViewBindings.findChildViewById(rootView, id);
            if (tabContainerContent == null) {
                break missingId;
            }

            id = R.id.tab_container_guide_1;
            Guideline tabContainerGuide1 = ViewBindings.findChildViewById(rootView, id);
            if (tabContainerGuide1 == null) {
                break missingId;
            }

            id = R.id.tab_container_guide_2;
            Guideline tabContainerGuide2 = ViewBindings.findChildViewById(rootView, id);
            if (tabContainerGuide2 == null) {
                break missingId;
            }

            id = R.id.tab_container_nav_background;
            View tabContainerNavBackground = ViewBindings.findChildViewById(rootView, id);
            if (tabContainerNavBackground == null) {
                break missingId;
            }

            // The ConstraintLayout cast is the last step, so a root of the wrong type fails with
            // ClassCastException only after all nine lookups succeed.
            return new FragmentTabContainerBinding((ConstraintLayout) rootView, binding_tabOne,
                    binding_tabFive, binding_tabFour, binding_tabThree, binding_tabTwo,
                    tabContainerContent, tabContainerGuide1, tabContainerGuide2,
                    tabContainerNavBackground);
        }
        // id holds whatever was assigned before the break, for example R.id.tab_container_guide_2
        // if only that guideline is absent.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }

}
