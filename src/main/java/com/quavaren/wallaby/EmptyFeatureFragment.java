/*
 * Shows a placeholder screen for a feature: a full-size view colored from the feature's colors,
 * showing its name. Tapping the name calls the feature's onSelected with the host as its
 * FeatureSupportInterface. The feature comes from arguments set by newInstance, and the host
 * context must implement both interfaces.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.databinding.FragmentEmptyFeatureBinding;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

public class EmptyFeatureFragment extends Fragment {

    public FeatureSupportInterface _featureSupport;
    public EventTrackerInterface _eventTracker;
    public FragmentEmptyFeatureBinding binding;

    /**
     * The feature is stored under a fixed key that onCreateView reads back; building the fragment
     * any other way makes onCreateView throw.
     */
    public static EmptyFeatureFragment newInstance(Feature feature) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rethrows with a message naming both required interfaces.
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FeatureSupportInterface and EventTrackerInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_feature, container, false);
        binding = FragmentEmptyFeatureBinding.bind(view);

        // Consumes every touch so it does not reach views underneath.
        view.setOnTouchListener((v, e) -> true);

        Bundle args = getArguments();
        Feature feature = args != null ? (Feature) args.getParcelable("com.quavaren.wallaby.FEATURE") : null;

        if (feature == null) {
            throw new RuntimeException("Missing data");
        }

        FeatureColors colors = feature._colors;
        Integer i = colors._background;
        // A null background falls back to white and a null foreground to black.
        view.setBackgroundColor(i != null ? i : Color.WHITE);
        binding.emptyFeatureName.setText(feature._name);
        i = colors._foreground;
        binding.emptyFeatureName.setTextColor(i != null ? i : Color.BLACK);

        binding.emptyFeatureName.setOnClickListener(v -> feature.onSelected(v.getContext(), _featureSupport));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is valid only between onCreateView and onDestroyView, so its reference is
        // dropped here.
        binding = null;
    }
}
