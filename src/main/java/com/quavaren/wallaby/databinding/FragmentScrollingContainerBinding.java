/*
 * Binds the views of the fragment_scrolling_container layout to final fields. inflate inflates the
 * layout, adds it to the parent only when asked, then passes the root to bind. bind looks up each
 * of the five child views by id and builds the holder. bind must get a view inflated from this
 * layout: if any child is missing, it throws a NullPointerException that names the missing
 * resource.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

/**
 * Holds the views of fragment_scrolling_container, whose root is a FrameLayout.
 */
public final class FragmentScrollingContainerBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final FrameLayout alarmScrollingContainerContentFragment;

  @NonNull
  public final LinearLayout scrollingContainerMainLayout;

  @NonNull
  public final LinearLayout scrollingContainerScrollContainer;

  @NonNull
  public final ScrollView scrollingContainerScroller;

  @NonNull
  public final FrameLayout scrollingContainerSingleFragment;

  public FragmentScrollingContainerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout alarmScrollingContainerContentFragment,
      @NonNull LinearLayout scrollingContainerMainLayout,
      @NonNull LinearLayout scrollingContainerScrollContainer,
      @NonNull ScrollView scrollingContainerScroller,
      @NonNull FrameLayout scrollingContainerSingleFragment) {
    this.rootView = rootView;
    this.alarmScrollingContainerContentFragment = alarmScrollingContainerContentFragment;
    this.scrollingContainerMainLayout = scrollingContainerMainLayout;
    this.scrollingContainerScrollContainer = scrollingContainerScrollContainer;
    this.scrollingContainerScroller = scrollingContainerScroller;
    this.scrollingContainerSingleFragment = scrollingContainerSingleFragment;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScrollingContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToParent false and added by hand, so that inflate returns
    // the layout's own root rather than the parent. bind then casts that root to FrameLayout.
    View root = inflater.inflate(R.layout.fragment_scrolling_container, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScrollingContainerBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id in id. A failed lookup breaks out of the block with id still
    // set, so the message below names the first missing child.
    missingId: {
      id = R.id.alarmScrollingContainerContentFragment;
      FrameLayout alarmScrollingContainerContentFragment = ViewBindings.findChildViewById(rootView, id);
      if (alarmScrollingContainerContentFragment == null) {
        break missingId;
      }

      id = R.id.scrollingContainerMainLayout;
      LinearLayout scrollingContainerMainLayout = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerMainLayout == null) {
        break missingId;
      }

      id = R.id.scrollingContainerScrollContainer;
      LinearLayout scrollingContainerScrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerScrollContainer == null) {
        break missingId;
      }

      id = R.id.scrollingContainerScroller;
      ScrollView scrollingContainerScroller = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerScroller == null) {
        break missingId;
      }

      id = R.id.scrollingContainerSingleFragment;
      FrameLayout scrollingContainerSingleFragment = ViewBindings.findChildViewById(rootView, id);
      if (scrollingContainerSingleFragment == null) {
        break missingId;
      }

      // The root itself is cast to FrameLayout, so a root of any other type throws
      // ClassCastException.
      return new FragmentScrollingContainerBinding((FrameLayout) rootView,
          alarmScrollingContainerContentFragment, scrollingContainerMainLayout,
          scrollingContainerScrollContainer, scrollingContainerScroller,
          scrollingContainerSingleFragment);
    }
    // getResourceName gives the full "package:type/entry" name of the id, which is more readable
    // than the raw int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
