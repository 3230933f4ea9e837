/*
 * Abstract fragment base that hosts feature content; subclasses place content fragments and report
 * content height, and share a deque of detail display types.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;

public abstract class FeatureContainerFragment extends Fragment implements FeatureWithNav {

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType previousRootPlacement);

    public abstract int getContentAreaHeight();

    public final ArrayDeque<Feature.DetailDisplayType> _displayDeque = new ArrayDeque<>();
}
