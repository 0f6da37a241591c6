/*
 * Binds the views of a discover message item layout, whose root is a ConstraintLayout holding a
 * picture and three text views. Inflation always produces the root detached and then passes it to
 * bind. Bind resolves each child by id in a fixed order and returns a holder of final references.
 * If any id cannot be found, no binding is created and a NullPointerException names the first id
 * that failed.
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

public final class MessageItemDiscoverBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up separately; bind supplies the root view here, so clItem == getRoot().
   */
  @NonNull
  public final ConstraintLayout clItem;

  @NonNull
  public final AppCompatImageView sdvPicture;

  @NonNull
  public final AppCompatTextView tvDescribe;

  @NonNull
  public final AppCompatTextView tvTime;

  @NonNull
  public final AppCompatTextView tvTitle;

  /**
   * Reached only through bind, which guarantees every argument was found.
   */
  private MessageItemDiscoverBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clItem, @NonNull AppCompatImageView sdvPicture,
      @NonNull AppCompatTextView tvDescribe, @NonNull AppCompatTextView tvTime,
      @NonNull AppCompatTextView tvTitle) {
    this.rootView = rootView;
    this.clItem = clItem;
    this.sdvPicture = sdvPicture;
    this.tvDescribe = tvDescribe;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageItemDiscoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageItemDiscoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but attaching is left to the explicit addView below so
    // the method can return the item's root.
    View root = inflater.inflate(R.layout.message_item_discover, parent, false);
    // Callers such as list adapters normally pass false and let the container attach the view;
    // true with a null parent throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageItemDiscoverBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id to report it.
    int id;
    missingId: {
      // A root of any other type fails here with ClassCastException before any child is checked.
      ConstraintLayout clItem = (ConstraintLayout) rootView;

      // Each step stores the id first, so the break leaves id pointing at the view that was not
      // found.
      id = R.id.sdv_picture;
      AppCompatImageView sdvPicture = ViewBindings.findChildViewById(rootView, id);
      if (sdvPicture == null) {
        break missingId;
      }

      id = R.id.tv_describe;
      AppCompatTextView tvDescribe = ViewBindings.findChildViewById(rootView, id);
      if (tvDescribe == null) {
        break missingId;
      }

      id = R.id.tv_time;
      AppCompatTextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Only reached once sdv_picture, tv_describe, tv_time and tv_title have all resolved.
      return new MessageItemDiscoverBinding((ConstraintLayout) rootView, clItem, sdvPicture,
          tvDescribe, tvTime, tvTitle);
    }
    // Converts the numeric id to its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
