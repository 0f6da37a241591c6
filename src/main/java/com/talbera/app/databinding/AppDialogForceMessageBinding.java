/*
 * Binds the force-message dialog layout: the commit button, content container, picture, scrolling
 * area, title, content text and new badge each become a non-null field. inflate creates
 * R.layout.app_dialog_force_message and calls bind, which checks seven IDs in order and throws
 * NullPointerException naming the first missing one, so a partly filled binding is never returned.
 * The root is kept as a FrameLayout.
 */
package com.talbera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbera.app.R;

public final class AppDialogForceMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView btnCommit;

  @NonNull
  public final LinearLayout dialogContent;

  @NonNull
  public final AppCompatImageView ivPicture;

  @NonNull
  public final ScrollView svContent;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatTextView tvContent;

  @NonNull
  public final AppCompatTextView tvNewBadge;

  private AppDialogForceMessageBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView btnCommit, @NonNull LinearLayout dialogContent,
      @NonNull AppCompatImageView ivPicture, @NonNull ScrollView svContent,
      @NonNull AppCompatTextView title, @NonNull AppCompatTextView tvContent,
      @NonNull AppCompatTextView tvNewBadge) {
    this.rootView = rootView;
    this.btnCommit = btnCommit;
    this.dialogContent = dialogContent;
    this.ivPicture = ivPicture;
    this.svContent = svContent;
    this.title = title;
    this.tvContent = tvContent;
    this.tvNewBadge = tvNewBadge;
  }

  /**
   * Returns the same FrameLayout that was given to bind, the outermost view of the layout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppDialogForceMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent without attaching, so layout parameters come from the parent; if
   * attachToParent is true the root is added by hand, which needs a non-null parent.
   */
  @NonNull
  public static AppDialogForceMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.app_dialog_force_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppDialogForceMessageBinding bind(@NonNull View rootView) {
    // Breaks out to the error below as soon as a required view is missing.
    int id;
    // Worked case: if sv_content and tv_new_badge are both missing, the first three lookups pass,
    // id becomes R.id.sv_content, the block breaks, and the message names sv_content; tv_new_badge
    // is never checked.
    missingId: {
      id = R.id.btn_commit;
      AppCompatTextView btnCommit = ViewBindings.findChildViewById(rootView, id);
      if (btnCommit == null) {
        break missingId;
      }

      id = R.id.dialog_content;
      LinearLayout dialogContent = ViewBindings.findChildViewById(rootView, id);
      if (dialogContent == null) {
        break missingId;
      }

      id = R.id.iv_picture;
      AppCompatImageView ivPicture = ViewBindings.findChildViewById(rootView, id);
      if (ivPicture == null) {
        break missingId;
      }

      id = R.id.sv_content;
      ScrollView svContent = ViewBindings.findChildViewById(rootView, id);
      if (svContent == null) {
        break missingId;
      }

      // findChildViewById searches only within rootView, so a view with this ID elsewhere in the
      // window does not count.
      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tv_content;
      AppCompatTextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_new_badge;
      AppCompatTextView tvNewBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvNewBadge == null) {
        break missingId;
      }

      // The FrameLayout cast runs last; a root of another type fails here with ClassCastException.
      return new AppDialogForceMessageBinding((FrameLayout) rootView, btnCommit, dialogContent,
          ivPicture, svContent, title, tvContent, tvNewBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
