package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class FragmentAppSettingsBinding {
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

  public FragmentAppSettingsBinding(@NonNull ConstraintLayout layout,
      @Nullable TextView appSettingsCreatedBy,
      @Nullable View appSettingsDivider, @Nullable ListView appSettingsList,
      @Nullable ImageView appSettingsLogo, @Nullable TextView appSettingsTitle,
      @Nullable TextView appSettingsVersion) {
    this.appSettingsCreatedBy = appSettingsCreatedBy;
    this.appSettingsDivider = appSettingsDivider;
    this.appSettingsList = appSettingsList;
    this.appSettingsLogo = appSettingsLogo;
    this.appSettingsTitle = appSettingsTitle;
    this.appSettingsVersion = appSettingsVersion;
  }
}
