/*
 * Groups a FrameLayout root, a next button, a previous button and a RecyclerView into one holder
 * filled once by the constructor; nothing is looked up or checked here, so callers must pass real,
 * non-null views.
 */
package com.quavaren.wallaby.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.view.ColorableImageButton;

public final class FragmentAudioFeedScrollerBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ColorableImageButton audioFeedScrollerNextButton;

  @NonNull
  public final ColorableImageButton audioFeedScrollerPreviousButton;

  @NonNull
  public final RecyclerView audioFullScroller;

  /**
   * Argument order follows field order; swapping the two buttons still compiles, since both share
   * a type.
   */
  public FragmentAudioFeedScrollerBinding(@NonNull FrameLayout rootView,
      @NonNull ColorableImageButton audioFeedScrollerNextButton,
      @NonNull ColorableImageButton audioFeedScrollerPreviousButton,
      @NonNull RecyclerView audioFullScroller) {
    this.rootView = rootView;
    this.audioFeedScrollerNextButton = audioFeedScrollerNextButton;
    this.audioFeedScrollerPreviousButton = audioFeedScrollerPreviousButton;
    this.audioFullScroller = audioFullScroller;
  }
}
