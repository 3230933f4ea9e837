/*
 * Holds references to the views of an alarm layout rooted in a ScrollView: labels, values,
 * containers, dividers and a toggle switch, all set once through the constructor. Only
 * alarmToggleButton is required; every other field may be null, so code that uses them must check
 * first. Nothing here looks up or inflates views.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.view.ColorableSwitch;

public final class FragmentAlarmBinding {
  @Nullable
  public final TextView alarmAlarmLabel;

  /**
   * Typed as plain View, like the other dividers, so only View methods are available without a
   * cast.
   */
  @Nullable
  public final View alarmDivider1;

  @Nullable
  public final View alarmDivider2;

  @Nullable
  public final View alarmDivider3;

  @Nullable
  public final View alarmDivider4;

  @Nullable
  public final LinearLayout alarmRepeatContainer;

  @Nullable
  public final TextView alarmRepeatLabel;

  @Nullable
  public final TextView alarmRepeatValue;

  @Nullable
  public final LinearLayout alarmSoundContainer;

  @Nullable
  public final TextView alarmSoundLabel;

  @Nullable
  public final TextView alarmSoundValue;

  @Nullable
  public final LinearLayout alarmTimeContainer;

  @Nullable
  public final TextView alarmTimeLabel;

  @Nullable
  public final TextView alarmTimeValue;

  /**
   * The one reference that the constructor contract requires to be non-null.
   */
  @NonNull
  public final ColorableSwitch alarmToggleButton;

  /**
   * Stores the fifteen view references after the root as given, without checks; null is valid for
   * all but alarmToggleButton.
   */
  public FragmentAlarmBinding(@NonNull ScrollView view, @Nullable TextView alarmAlarmLabel,
      @Nullable View alarmDivider1,
      @Nullable View alarmDivider2, @Nullable View alarmDivider3, @Nullable View alarmDivider4,
      @Nullable LinearLayout alarmRepeatContainer, @Nullable TextView alarmRepeatLabel,
      @Nullable TextView alarmRepeatValue, @Nullable LinearLayout alarmSoundContainer,
      @Nullable TextView alarmSoundLabel, @Nullable TextView alarmSoundValue,
      @Nullable LinearLayout alarmTimeContainer, @Nullable TextView alarmTimeLabel,
      @Nullable TextView alarmTimeValue, @NonNull ColorableSwitch alarmToggleButton) {
    this.alarmAlarmLabel = alarmAlarmLabel;
    this.alarmDivider1 = alarmDivider1;
    this.alarmDivider2 = alarmDivider2;
    this.alarmDivider3 = alarmDivider3;
    this.alarmDivider4 = alarmDivider4;
    this.alarmRepeatContainer = alarmRepeatContainer;
    this.alarmRepeatLabel = alarmRepeatLabel;
    this.alarmRepeatValue = alarmRepeatValue;
    this.alarmSoundContainer = alarmSoundContainer;
    this.alarmSoundLabel = alarmSoundLabel;
    this.alarmSoundValue = alarmSoundValue;
    this.alarmTimeContainer = alarmTimeContainer;
    this.alarmTimeLabel = alarmTimeLabel;
    this.alarmTimeValue = alarmTimeValue;
    this.alarmToggleButton = alarmToggleButton;
  }
}
