package com.quavaren.wallaby.databinding;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class FragmentEmptyFeatureBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView emptyFeatureName;

  public FragmentEmptyFeatureBinding(@NonNull FrameLayout rootView,
      @NonNull TextView emptyFeatureName) {
    this.rootView = rootView;
    this.emptyFeatureName = emptyFeatureName;
  }
}
