/*
 * Binds the ad image dialog layout to typed fields for its checkbox, content container, picture,
 * close icon and checkbox row. inflate builds R.layout.app_dialog_ad_image and passes the root to
 * bind, which looks up five child IDs in order and throws NullPointerException naming the first
 * absent one. Once construction finishes, every field is non-null.
 */
package com.talbera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbera.app.R;
import com.talbera.bizlibrary.widget.androidx.CheckBoxX;

/**
 * Keeps no state beyond the view references found at bind time.
 */
public final class AppDialogAdImageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBoxX cbToday;

  @NonNull
  public final RelativeLayout dialogContent;

  @NonNull
  public final AppCompatImageView ivAdPic;

  @NonNull
  public final AppCompatImageView ivClose;

  @NonNull
  public final RelativeLayout rlCbToday;

  private AppDialogAdImageBinding(@NonNull RelativeLayout rootView, @NonNull CheckBoxX cbToday,
      @NonNull RelativeLayout dialogContent, @NonNull AppCompatImageView ivAdPic,
      @NonNull AppCompatImageView ivClose, @NonNull RelativeLayout rlCbToday) {
    this.rootView = rootView;
    this.cbToday = cbToday;
    this.dialogContent = dialogContent;
    this.ivAdPic = ivAdPic;
    this.ivClose = ivClose;
    this.rlCbToday = rlCbToday;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppDialogAdImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only lends layout parameters to the inflater; with attachToParent true the root is
   * added by addView, which needs a non-null parent.
   */
  @NonNull
  public static AppDialogAdImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.app_dialog_ad_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppDialogAdImageBinding bind(@NonNull View rootView) {
    // Breaks out to the error below as soon as a required view is missing.
    int id;
    // Search order is cb_today, dialog_content, iv_ad_pic, iv_close, rl_cb_today; id always holds
    // the ID being tried, so the exception names exactly the one that came back null.
    missingId: {
      id = R.id.cb_today;
      CheckBoxX cbToday = ViewBindings.findChildViewById(rootView, id);
      if (cbToday == null) {
        break missingId;
      }

      id = R.id.dialog_content;
      RelativeLayout dialogContent = ViewBindings.findChildViewById(rootView, id);
      if (dialogContent == null) {
        break missingId;
      }

      id = R.id.iv_ad_pic;
      AppCompatImageView ivAdPic = ViewBindings.findChildViewById(rootView, id);
      if (ivAdPic == null) {
        break missingId;
      }

      id = R.id.iv_close;
      AppCompatImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.rl_cb_today;
      RelativeLayout rlCbToday = ViewBindings.findChildViewById(rootView, id);
      if (rlCbToday == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; the cast runs last, after every lookup succeeded.
      return new AppDialogAdImageBinding((RelativeLayout) rootView, cbToday, dialogContent, ivAdPic,
          ivClose, rlCbToday);
    }
    // An ID with no resource entry makes getResourceName throw Resources.NotFoundException
    // instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
