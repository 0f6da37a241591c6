/*
 * Binds the splash layout's three required children, the private-agreement frame, splash image and
 * skip text, to fields. inflate builds R.layout.app_activity_splash and hands the root to bind,
 * which stops at the first missing ID and throws NullPointerException with that ID's resource
 * name. The root is kept as a RelativeLayout.
 */
package com.talbera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbera.app.R;

public final class AppActivitySplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout flPrivateAgreement;

  @NonNull
  public final AppCompatImageView ivSplash;

  @NonNull
  public final AppCompatTextView tvSkip;

  private AppActivitySplashBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout flPrivateAgreement, @NonNull AppCompatImageView ivSplash,
      @NonNull AppCompatTextView tvSkip) {
    this.rootView = rootView;
    this.flPrivateAgreement = flPrivateAgreement;
    this.ivSplash = ivSplash;
    this.tvSkip = tvSkip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so the parent only provides layout parameters, then adds the root
   * itself; a true flag needs a non-null parent.
   */
  @NonNull
  public static AppActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.app_activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppActivitySplashBinding bind(@NonNull View rootView) {
    // Breaks out to the error below as soon as a required view is missing.
    int id;
    // Lookups run in a fixed order; if both iv_splash and tv_skip are absent, the error names
    // iv_splash, because the block exits at the first null.
    missingId: {
      id = R.id.fl_private_agreement;
      FrameLayout flPrivateAgreement = ViewBindings.findChildViewById(rootView, id);
      if (flPrivateAgreement == null) {
        break missingId;
      }

      id = R.id.iv_splash;
      AppCompatImageView ivSplash = ViewBindings.findChildViewById(rootView, id);
      if (ivSplash == null) {
        break missingId;
      }

      id = R.id.tv_skip;
      AppCompatTextView tvSkip = ViewBindings.findChildViewById(rootView, id);
      if (tvSkip == null) {
        break missingId;
      }

      // The RelativeLayout cast runs only after all three lookups succeed, so a wrong root type
      // shows up here.
      return new AppActivitySplashBinding((RelativeLayout) rootView, flPrivateAgreement, ivSplash,
          tvSkip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
