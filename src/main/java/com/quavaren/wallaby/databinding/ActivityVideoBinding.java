package com.quavaren.wallaby.databinding;

import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;

public final class ActivityVideoBinding {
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
}
