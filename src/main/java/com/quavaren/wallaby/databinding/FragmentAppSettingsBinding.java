/*
 * Binds R.layout.fragment_app_settings, whose root is a ConstraintLayout. inflate creates the
 * layout and passes it to bind, which looks up six children by id and stores whatever it finds.
 * Every child field is @Nullable and bind has no required-view check, so a missing id yields a
 * null field rather than an exception, and callers must check each field before use.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.radio.station.WAVA.FM.R;

public final class FragmentAppSettingsBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @Nullable
  public final TextView appSettingsCreatedBy;

  @Nullable
  public final View appSettingsDivider;

  @Nullable
  public final ListView appSettingsList;

  @Nullable
  public final ImageView appSettingsLogo;

  @Nullable
  public final TextView appSettingsTitle;

  @Nullable
  public final TextView appSettingsVersion;

  /**
   * Stores the root in rootView and the six children unchanged.
   */
  public FragmentAppSettingsBinding(@NonNull ConstraintLayout layout,
      @Nullable TextView appSettingsCreatedBy,
      @Nullable View appSettingsDivider, @Nullable ListView appSettingsList,
      @Nullable ImageView appSettingsLogo, @Nullable TextView appSettingsTitle,
      @Nullable TextView appSettingsVersion) {
    this.rootView = layout;
    this.appSettingsCreatedBy = appSettingsCreatedBy;
    this.appSettingsDivider = appSettingsDivider;
    this.appSettingsList = appSettingsList;
    this.appSettingsLogo = appSettingsLogo;
    this.appSettingsTitle = appSettingsTitle;
    this.appSettingsVersion = appSettingsVersion;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * attachToRoot is false so the inflater returns the new ConstraintLayout; when attachToParent is
   * true it is added to parent afterwards, which then must not be null.
   */
  @NonNull
  public static FragmentAppSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_app_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws nothing for a missing view; only the cast of rootView to ConstraintLayout can fail,
   * with ClassCastException. Example: a tree without app_settings_logo binds normally with
   * appSettingsLogo null.
   */
  @NonNull
  public static FragmentAppSettingsBinding bind(@NonNull View rootView) {
    TextView appSettingsCreatedBy = ViewBindings.findChildViewById(rootView,
        R.id.app_settings_created_by);

    View appSettingsDivider = ViewBindings.findChildViewById(rootView, R.id.app_settings_divider);

    ListView appSettingsList = ViewBindings.findChildViewById(rootView, R.id.app_settings_list);

    ImageView appSettingsLogo = ViewBindings.findChildViewById(rootView, R.id.app_settings_logo);

    TextView appSettingsTitle = ViewBindings.findChildViewById(rootView, R.id.app_settings_title);

    TextView appSettingsVersion = ViewBindings.findChildViewById(rootView,
        R.id.app_settings_version);

    return new FragmentAppSettingsBinding((ConstraintLayout) rootView, appSettingsCreatedBy,
        appSettingsDivider, appSettingsList, appSettingsLogo, appSettingsTitle,
        appSettingsVersion);
  }
}
