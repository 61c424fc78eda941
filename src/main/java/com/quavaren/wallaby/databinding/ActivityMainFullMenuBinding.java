/*
 * Binds the views of the activity_main_full_menu layout, whose root is itself the DrawerLayout,
 * into typed final fields. inflate inflates the layout and passes its root to bind. bind checks
 * every required id in turn and throws, naming the first one that is missing. Here the root and
 * drawerLayout fields hold the same object, and one view, appBarLayout2, must exist but is not
 * kept.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.wallaby.R;

public final class ActivityMainFullMenuBinding {
  /**
   * Same object as drawerLayout below, since the layout root is the drawer.
   */
  @NonNull
  public final DrawerLayout rootView;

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

  /**
   * Only assigns; bind is the path that checks every view was found before calling this.
   */
  public ActivityMainFullMenuBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout, @NonNull ListView leftDrawer,
      @NonNull LinearLayout leftDrawerContainer, @NonNull FrameLayout mainBottomNav,
      @NonNull FrameLayout mainFullscreenContent, @NonNull RelativeLayout menuPlayerContainer,
      @NonNull FrameLayout menuWeatherContainer, @NonNull TextView nowPlayingDescription,
      @NonNull ImageView nowPlayingDivider, @NonNull NetworkImageView nowPlayingImage,
      @NonNull ColorableImageButton nowPlayingPlayButton, @NonNull TextView nowPlayingSleepTimer,
      @NonNull TextView nowPlayingTitle, @NonNull Toolbar toolbar) {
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

  @NonNull
  public DrawerLayout getRoot() {
    // Returns the drawer, the same object as drawerLayout.
    return rootView;
  }

  @NonNull
  public static ActivityMainFullMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainFullMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflated root comes back rather than the parent; the
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_main_full_menu, parent, false);
    if (attachToParent) {
      // Attaching is done by hand; a true flag with a null parent fails in addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainFullMenuBinding bind(@NonNull View rootView) {
    // Tracks the id currently being checked; after a break it names the missing view.
    int id;
    // A null from any lookup breaks out here; the return inside runs only when every check passes.
    missingId: {
      id = R.id.appBarLayout2;
      // appBarLayout2 is required for the bind to succeed, but the found view is discarded and
      // gets no field.
      if (ViewBindings.findChildViewById(rootView, id) == null) {
        break missingId;
      }

      // The drawer is the root view itself, so it is cast rather than searched for among the
      // children. A root of another type throws ClassCastException here, before any later lookup.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.left_drawer;
      // The remaining lookups follow field order, so the first missing one in this order is the
      // one reported.
      ListView leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }

      id = R.id.left_drawer_container;
      LinearLayout leftDrawerContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawerContainer == null) {
        break missingId;
      }

      id = R.id.main_bottom_nav;
      FrameLayout mainBottomNav = ViewBindings.findChildViewById(rootView, id);
      if (mainBottomNav == null) {
        break missingId;
      }

      id = R.id.main_fullscreen_content;
      FrameLayout mainFullscreenContent = ViewBindings.findChildViewById(rootView, id);
      if (mainFullscreenContent == null) {
        break missingId;
      }

      id = R.id.menu_player_container;
      RelativeLayout menuPlayerContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuPlayerContainer == null) {
        break missingId;
      }

      id = R.id.menu_weather_container;
      FrameLayout menuWeatherContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuWeatherContainer == null) {
        break missingId;
      }

      id = R.id.now_playing_description;
      TextView nowPlayingDescription = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingDescription == null) {
        break missingId;
      }

      id = R.id.now_playing_divider;
      ImageView nowPlayingDivider = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingDivider == null) {
        break missingId;
      }

      id = R.id.now_playing_image;
      NetworkImageView nowPlayingImage = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingImage == null) {
        break missingId;
      }

      id = R.id.now_playing_play_button;
      ColorableImageButton nowPlayingPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingPlayButton == null) {
        break missingId;
      }

      id = R.id.now_playing_sleep_timer;
      TextView nowPlayingSleepTimer = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingSleepTimer == null) {
        break missingId;
      }

      id = R.id.now_playing_title;
      TextView nowPlayingTitle = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // rootView is cast again for the root field, so rootView and drawerLayout end up as the same
      // reference.
      return new ActivityMainFullMenuBinding((DrawerLayout) rootView, drawerLayout, leftDrawer,
          leftDrawerContainer, mainBottomNav, mainFullscreenContent, menuPlayerContainer,
          menuWeatherContainer, nowPlayingDescription, nowPlayingDivider, nowPlayingImage,
          nowPlayingPlayButton, nowPlayingSleepTimer, nowPlayingTitle, toolbar);
    }
    // getResourceName converts the last id tried into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Any missing required view therefore fails the whole bind with a NullPointerException rather
    // than leaving a field null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
