/*
 * Binds the views of a message list item layout. Either inflate method builds the view tree from
 * the layout resource and hands its root to bind. Bind looks up each required child by id and
 * builds a holder of final, typed references. The root itself is cast to ConstraintLayout and
 * exposed both through getRoot and as clItem. If any child id is absent, bind throws a
 * NullPointerException naming that id, so a layout that drops or renames one of these ids fails
 * when bound rather than on later use.
 */
package com.talbera.message.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbera.message.R;

public final class ItemActivityMessageListLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same object as the root view, since bind passes the root for both arguments.
   */
  @NonNull
  public final ConstraintLayout clItem;

  @NonNull
  public final AppCompatImageView ivIcon;

  @NonNull
  public final AppCompatImageView ivPicture;

  @NonNull
  public final AppCompatTextView tvContent;

  @NonNull
  public final AppCompatTextView tvNewBadge;

  @NonNull
  public final AppCompatTextView tvPushTime;

  @NonNull
  public final AppCompatTextView tvTitle;

  /**
   * Private, so instances come only from bind, after every lookup there has returned non-null.
   */
  private ItemActivityMessageListLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clItem, @NonNull AppCompatImageView ivIcon,
      @NonNull AppCompatImageView ivPicture, @NonNull AppCompatTextView tvContent,
      @NonNull AppCompatTextView tvNewBadge, @NonNull AppCompatTextView tvPushTime,
      @NonNull AppCompatTextView tvTitle) {
    this.rootView = rootView;
    this.clItem = clItem;
    this.ivIcon = ivIcon;
    this.ivPicture = ivPicture;
    this.tvContent = tvContent;
    this.tvNewBadge = tvNewBadge;
    this.tvPushTime = tvPushTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActivityMessageListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater cannot create layout params for the root, so the root's
    // layout_ attributes take effect only once a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActivityMessageListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so that the returned View is the layout root rather than
    // the parent. The parent is still passed so the root gets layout params that suit it.
    View root = inflater.inflate(R.layout.item_activity_message_list_layout, parent, false);
    if (attachToParent) {
      // Attaching requires a non-null parent; with null here this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActivityMessageListLayoutBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    missingId: {
      // Throws ClassCastException if the view is not a ConstraintLayout; the root serves as
      // clItem, so no lookup is done for it.
      ConstraintLayout clItem = (ConstraintLayout) rootView;

      id = R.id.iv_icon;
      // The lookup order decides which id is reported when several are absent: the first failure
      // in this sequence wins.
      AppCompatImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.iv_picture;
      AppCompatImageView ivPicture = ViewBindings.findChildViewById(rootView, id);
      if (ivPicture == null) {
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

      id = R.id.tv_push_time;
      AppCompatTextView tvPushTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPushTime == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all six child lookups succeeded.
      return new ItemActivityMessageListLayoutBinding((ConstraintLayout) rootView, clItem, ivIcon,
          ivPicture, tvContent, tvNewBadge, tvPushTime, tvTitle);
    }
    // id still holds the lookup that failed. For example, if tv_content is absent, the message
    // ends with the full resource name of id/tv_content.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
