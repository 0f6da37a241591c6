/*
 * Binds the main activity layout to typed fields. inflate builds R.layout.app_activity_main and
 * hands the root to bind, which looks up each required child by ID and throws at the first one
 * absent. The root itself must be a MenuSideDrawerLayout and fills both the root and dlLayout,
 * while the side-menu child is wrapped in its own AppLayoutMenuSideBinding.
 */
package com.talbera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.talbera.app.R;
import com.talbera.basic.view.MenuSideDrawerLayout;
import com.google.android.material.tabs.TabLayout;

public final class AppActivityMainBinding implements ViewBinding {
  @NonNull
  private final MenuSideDrawerLayout rootView;

  @NonNull
  public final MenuSideDrawerLayout dlLayout;

  /**
   * Holds the binding built from the layout_menu_side view, not that view itself.
   */
  @NonNull
  public final AppLayoutMenuSideBinding layoutMenuSide;

  @NonNull
  public final LinearLayout tabLayout;

  @NonNull
  public final TabLayout tlTabBar;

  @NonNull
  public final ViewPager2 vpContent;

  private AppActivityMainBinding(@NonNull MenuSideDrawerLayout rootView,
      @NonNull MenuSideDrawerLayout dlLayout, @NonNull AppLayoutMenuSideBinding layoutMenuSide,
      @NonNull LinearLayout tabLayout, @NonNull TabLayout tlTabBar,
      @NonNull ViewPager2 vpContent) {
    this.rootView = rootView;
    this.dlLayout = dlLayout;
    this.layoutMenuSide = layoutMenuSide;
    this.tabLayout = tabLayout;
    this.tlTabBar = tlTabBar;
    this.vpContent = vpContent;
  }

  @Override
  @NonNull
  public MenuSideDrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters to the inflater; attaching is done afterwards with
   * addView, so passing true with a null parent throws NullPointerException.
   */
  @NonNull
  public static AppActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.app_activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out to the error below as soon as a required view is missing.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of another type fails with ClassCastException
      // instead of the missing-view error.
      MenuSideDrawerLayout dlLayout = (MenuSideDrawerLayout) rootView;

      // id is set before each lookup so that after a break it still names the view not found; for
      // example, a missing vp_content leaves id at R.id.vp_content and the message ends with its
      // resource name in package:id/vp_content form.
      id = R.id.layout_menu_side;
      View layoutMenuSide = ViewBindings.findChildViewById(rootView, id);
      if (layoutMenuSide == null) {
        break missingId;
      }
      AppLayoutMenuSideBinding binding_layoutMenuSide = AppLayoutMenuSideBinding.bind(layoutMenuSide);

      id = R.id.tab_layout;
      LinearLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tl_tab_bar;
      TabLayout tlTabBar = ViewBindings.findChildViewById(rootView, id);
      if (tlTabBar == null) {
        break missingId;
      }

      id = R.id.vp_content;
      ViewPager2 vpContent = ViewBindings.findChildViewById(rootView, id);
      if (vpContent == null) {
        break missingId;
      }

      return new AppActivityMainBinding((MenuSideDrawerLayout) rootView, dlLayout,
          binding_layoutMenuSide, tabLayout, tlTabBar, vpContent);
    }
    // If the ID itself has no resource entry, getResourceName throws Resources.NotFoundException
    // instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
