package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

public final class FragmentTabContainerBinding {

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
        this.tabContainerContent = tabContainerContent;
        this.tabContainerNavBackground = tabContainerNavBackground;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final ConstraintLayout rootView;

    /**
     * Container for the tab content.
     */
    @NonNull
    public final FrameLayout tabContainerContent;

    /**
     * The background view for the navigation bar.
     */
    public final View tabContainerNavBackground;

}
