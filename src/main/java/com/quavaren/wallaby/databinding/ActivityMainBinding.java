/*
 * Holds typed references to the views of one layout whose outermost view is a LinearLayout: a
 * drawer with its list, containers, the now-playing controls and a toolbar. All fields are final,
 * marked non-null and set once by the constructor. Nothing here looks views up or checks them, so
 * whoever builds the binding must pass each view in.
 */
package com.quavaren.wallaby.databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;

public final class ActivityMainBinding {
  /**
   * Outermost view of the layout, typed LinearLayout, unlike ActivityMainFullMenuBinding, whose
   * root is a DrawerLayout.
   */
  @NonNull
  public final android.widget.LinearLayout rootView;

  /**
   * Kept apart from rootView: a DrawerLayout is not a LinearLayout, so the two fields can never
   * hold the same object.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView leftDrawer;

  @NonNull
  public final LinearLayout leftDrawerContainer;

  @NonNull
  public final FrameLayout mainBottomNav;

  @NonNull
  public final FrameLayout mainFullscreenContent;

  @NonNull
  public final RelativeLayout menuPlayerContainer;

  @NonNull
  public final FrameLayout menuWeatherContainer;

  @NonNull
  public final TextView nowPlayingDescription;

  @NonNull
  public final ImageView nowPlayingDivider;

  @NonNull
  public final NetworkImageView nowPlayingImage;

  @NonNull
  public final ColorableImageButton nowPlayingPlayButton;

  @NonNull
  public final TextView nowPlayingSleepTimer;

  @NonNull
  public final TextView nowPlayingTitle;

  @NonNull
  public final Toolbar toolbar;

  public ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull ListView leftDrawer, @NonNull LinearLayout leftDrawerContainer,
      @NonNull FrameLayout mainBottomNav, @NonNull FrameLayout mainFullscreenContent,
      @NonNull RelativeLayout menuPlayerContainer, @NonNull FrameLayout menuWeatherContainer,
      @NonNull TextView nowPlayingDescription, @NonNull ImageView nowPlayingDivider,
      @NonNull NetworkImageView nowPlayingImage, @NonNull ColorableImageButton nowPlayingPlayButton,
      @NonNull TextView nowPlayingSleepTimer, @NonNull TextView nowPlayingTitle,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
    this.leftDrawerContainer = leftDrawerContainer;
    this.mainBottomNav = mainBottomNav;
    this.mainFullscreenContent = mainFullscreenContent;
    this.menuPlayerContainer = menuPlayerContainer;
    this.menuWeatherContainer = menuWeatherContainer;
    this.nowPlayingDescription = nowPlayingDescription;
    this.nowPlayingDivider = nowPlayingDivider;
    this.nowPlayingImage = nowPlayingImage;
    this.nowPlayingPlayButton = nowPlayingPlayButton;
    this.nowPlayingSleepTimer = nowPlayingSleepTimer;
    this.nowPlayingTitle = nowPlayingTitle;
    this.toolbar = toolbar;
  }
}
