/*
 * Wraps a FrameLayout root and its one required TextView, found by id in bind; bind works on a
 * view the caller has already inflated.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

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

  /**
   * Throws NullPointerException naming empty_feature_name if that child is not found, and
   * ClassCastException if the root is not a FrameLayout.
   */
  @NonNull
  public static FragmentEmptyFeatureBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing view can be named in the exception
    int id;
    missingId:
    {
      id = R.id.empty_feature_name;
      TextView emptyFeatureName = ViewBindings.findChildViewById(rootView, id);
      if (emptyFeatureName == null) {
        break missingId;
      }

      return new FragmentEmptyFeatureBinding((FrameLayout) rootView, emptyFeatureName);
    }
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
