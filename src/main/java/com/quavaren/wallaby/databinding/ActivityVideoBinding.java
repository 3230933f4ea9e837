/*
 * Builds the activity_video layout with inflate, or takes an existing tree in bind, and wraps its
 * views in one object whose getRoot returns the outer LinearLayout. bind looks up each child by
 * id. Views marked @Nullable (toolbar, videoAuthor, videoSurface, videoYTPlayer) are optional and
 * stored as null when absent, while every other view is required. The first required view not
 * found stops bind with a NullPointerException naming its resource, so later views are never
 * searched.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.radio.station.WAVA.FM.R;

public final class ActivityVideoBinding {
  /**
   * The tree's root itself, set from the view bind receives after a cast to LinearLayout.
   */
  @NonNull
  public final LinearLayout rootView;

  /**
   * Optional like videoAuthor, videoSurface and videoYTPlayer: bind stores null when the id is not
   * found under the root, so check before use.
   */
  @Nullable
  public final Toolbar toolbar;

  @Nullable
  public final TextView videoAuthor;

  @NonNull
  public final TextView videoAutoPlay;

  @NonNull
  public final ImageView videoBottomOverlay;

  @NonNull
  public final RelativeLayout videoControlsBottom;

  @NonNull
  public final RelativeLayout videoControlsTop;

  @NonNull
  public final TextView videoDate;

  @NonNull
  public final ColorableImageButton videoFavoriteButton;

  @NonNull
  public final RelativeLayout videoMain;

  @NonNull
  public final ColorableImageButton videoNextButton;

  @NonNull
  public final ColorableImageButton videoPlayButton;

  @NonNull
  public final ColorableImageButton videoPrevButton;

  @NonNull
  public final SeekBar videoSeekBar;

  @NonNull
  public final ColorableImageButton videoShareButton;

  @NonNull
  public final TextView videoSubtitle;

  /**
   * Null when the tree has no video_surface view.
   */
  @Nullable
  public final SurfaceView videoSurface;

  @NonNull
  public final TextView videoTime;

  @NonNull
  public final TextView videoTimeRemaining;

  @NonNull
  public final TextView videoTitle;

  @NonNull
  public final ImageView videoTopOverlay;

  @Nullable
  public final YTPlayerView videoYTPlayer;

  /**
   * Takes the root as layout and stores it in rootView; every other argument is stored unchanged
   * and unchecked.
   */
  public ActivityVideoBinding(@NonNull LinearLayout layout, @Nullable Toolbar toolbar,
      @Nullable TextView videoAuthor,
      @NonNull TextView videoAutoPlay, @NonNull ImageView videoBottomOverlay,
      @NonNull RelativeLayout videoControlsBottom, @NonNull RelativeLayout videoControlsTop,
      @NonNull TextView videoDate, @NonNull ColorableImageButton videoFavoriteButton,
      @NonNull RelativeLayout videoMain, @NonNull ColorableImageButton videoNextButton,
      @NonNull ColorableImageButton videoPlayButton, @NonNull ColorableImageButton videoPrevButton,
      @NonNull SeekBar videoSeekBar, @NonNull ColorableImageButton videoShareButton,
      @NonNull TextView videoSubtitle, @Nullable SurfaceView videoSurface,
      @NonNull TextView videoTime, @NonNull TextView videoTimeRemaining,
      @NonNull TextView videoTitle, @NonNull ImageView videoTopOverlay,
      @Nullable YTPlayerView videoYTPlayer) {
    this.rootView = layout;
    this.toolbar = toolbar;
    this.videoAuthor = videoAuthor;
    this.videoAutoPlay = videoAutoPlay;
    this.videoBottomOverlay = videoBottomOverlay;
    this.videoControlsBottom = videoControlsBottom;
    this.videoControlsTop = videoControlsTop;
    this.videoDate = videoDate;
    this.videoFavoriteButton = videoFavoriteButton;
    this.videoMain = videoMain;
    this.videoNextButton = videoNextButton;
    this.videoPlayButton = videoPlayButton;
    this.videoPrevButton = videoPrevButton;
    this.videoSeekBar = videoSeekBar;
    this.videoShareButton = videoShareButton;
    this.videoSubtitle = videoSubtitle;
    this.videoSurface = videoSurface;
    this.videoTime = videoTime;
    this.videoTimeRemaining = videoTimeRemaining;
    this.videoTitle = videoTitle;
    this.videoTopOverlay = videoTopOverlay;
    this.videoYTPlayer = videoYTPlayer;
  }

  /**
   * Returns the same view object that was passed to bind.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching; without a parent, the root's layout_
   * attributes from XML are not applied.
   */
  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attaching, so the inflater returns the new root
   * rather than parent, which bind needs; parent is still passed so the root gets layout
   * parameters that suit it.
   */
  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_video, parent, false);
    // attachToParent true needs a non-null parent; with null, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing required view makes bind throw here, after the root may already have been added to
    // parent.
    return bind(root);
  }

  /**
   * Works on any existing tree, not only one from inflate; it never inflates, it only searches
   * under rootView by id.
   */
  @NonNull
  public static ActivityVideoBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing view can be named in the exception
    int id;
    // Each break leaves this block with id still set to the failed lookup, skipping the return and
    // reaching the throw below; the block cannot end any other way because its last statement
    // returns.
    missingId:
    {
      // No id assignment or null check for toolbar and videoAuthor: a miss leaves the variable
      // null and id unchanged.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

      TextView videoAuthor = ViewBindings.findChildViewById(rootView, R.id.video_author);

      // First required lookup; the required views are checked in this fixed order, so if both
      // video_date and video_title are missing, only video_date is reported.
      id = R.id.video_auto_play;
      TextView videoAutoPlay = ViewBindings.findChildViewById(rootView, id);
      if (videoAutoPlay == null) {
        break missingId;
      }

      id = R.id.video_bottom_overlay;
      ImageView videoBottomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoBottomOverlay == null) {
        break missingId;
      }

      id = R.id.video_controls_bottom;
      RelativeLayout videoControlsBottom = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsBottom == null) {
        break missingId;
      }

      id = R.id.video_controls_top;
      RelativeLayout videoControlsTop = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsTop == null) {
        break missingId;
      }

      id = R.id.video_date;
      TextView videoDate = ViewBindings.findChildViewById(rootView, id);
      if (videoDate == null) {
        break missingId;
      }

      id = R.id.video_favorite_button;
      ColorableImageButton videoFavoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (videoFavoriteButton == null) {
        break missingId;
      }

      id = R.id.video_main;
      RelativeLayout videoMain = ViewBindings.findChildViewById(rootView, id);
      if (videoMain == null) {
        break missingId;
      }

      id = R.id.video_next_button;
      ColorableImageButton videoNextButton = ViewBindings.findChildViewById(rootView, id);
      if (videoNextButton == null) {
        break missingId;
      }

      id = R.id.video_play_button;
      ColorableImageButton videoPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayButton == null) {
        break missingId;
      }

      id = R.id.video_prev_button;
      ColorableImageButton videoPrevButton = ViewBindings.findChildViewById(rootView, id);
      if (videoPrevButton == null) {
        break missingId;
      }

      id = R.id.video_seek_bar;
      SeekBar videoSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (videoSeekBar == null) {
        break missingId;
      }

      id = R.id.video_share_button;
      ColorableImageButton videoShareButton = ViewBindings.findChildViewById(rootView, id);
      if (videoShareButton == null) {
        break missingId;
      }

      id = R.id.video_subtitle;
      TextView videoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (videoSubtitle == null) {
        break missingId;
      }

      // Optional lookup between required ones; it leaves id alone, so a later failure still names
      // its own view.
      SurfaceView videoSurface = ViewBindings.findChildViewById(rootView, R.id.video_surface);

      id = R.id.video_time;
      TextView videoTime = ViewBindings.findChildViewById(rootView, id);
      if (videoTime == null) {
        break missingId;
      }

      id = R.id.video_time_remaining;
      TextView videoTimeRemaining = ViewBindings.findChildViewById(rootView, id);
      if (videoTimeRemaining == null) {
        break missingId;
      }

      id = R.id.video_title;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      id = R.id.video_top_overlay;
      ImageView videoTopOverlay = ViewBindings.findChildViewById(rootView, id);
      if (videoTopOverlay == null) {
        break missingId;
      }

      // Optional, and the last lookup: reaching it means every required view was found.
      YTPlayerView videoYTPlayer = ViewBindings.findChildViewById(rootView, R.id.video_y_t_player);

      // The cast to LinearLayout is unchecked; a root of another type throws ClassCastException
      // here instead of the missing-view error.
      return new ActivityVideoBinding((LinearLayout) rootView, toolbar, videoAuthor, videoAutoPlay,
          videoBottomOverlay, videoControlsBottom, videoControlsTop, videoDate,
          videoFavoriteButton, videoMain, videoNextButton, videoPlayButton, videoPrevButton,
          videoSeekBar, videoShareButton, videoSubtitle, videoSurface, videoTime,
          videoTimeRemaining, videoTitle, videoTopOverlay, videoYTPlayer);
    }
    // Runs only after a break; getResourceName turns id back into its full resource name, e.g. one
    // ending in id/video_date, and throws Resources.NotFoundException for an unknown id.
    String missingResourceName = rootView.getResources().getResourceName(id);
    // Raised as NullPointerException, so the failure shows up at bind time rather than at the
    // first use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
