/*
 * Binds the private-agreement dialog layout: cancel and confirm text buttons, a description, a
 * title and a welcome line become typed fields. inflate builds
 * R.layout.app_dialog_private_agreement and passes the root to bind, which checks five IDs in
 * order and throws NullPointerException with the first missing one's resource name. The root is
 * kept as a LinearLayout.
 */
package com.talbera.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbera.app.R;

public final class AppDialogPrivateAgreementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView cancelBtn;

  @NonNull
  public final AppCompatTextView confirmBtn;

  /**
   * tvDescribe and tvTitle are typed as plain TextView, unlike the AppCompatTextView buttons and
   * welcome line, so callers get only TextView methods on them.
   */
  @NonNull
  public final TextView tvDescribe;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final AppCompatTextView tvWelcome;

  private AppDialogPrivateAgreementBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView cancelBtn, @NonNull AppCompatTextView confirmBtn,
      @NonNull TextView tvDescribe, @NonNull TextView tvTitle,
      @NonNull AppCompatTextView tvWelcome) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.confirmBtn = confirmBtn;
    this.tvDescribe = tvDescribe;
    this.tvTitle = tvTitle;
    this.tvWelcome = tvWelcome;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppDialogPrivateAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; attaching happens through
   * addView, so true with a null parent throws NullPointerException.
   */
  @NonNull
  public static AppDialogPrivateAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.app_dialog_private_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppDialogPrivateAgreementBinding bind(@NonNull View rootView) {
    // Breaks out to the error below as soon as a required view is missing.
    int id;
    // Order is cancelBtn, confirmBtn, tvDescribe, tvTitle, tv_welcome, and the IDs mix camel case
    // and underscores; for example, with only tv_welcome missing, four lookups pass, id becomes
    // R.id.tv_welcome and the message ends in id/tv_welcome.
    missingId: {
      id = R.id.cancelBtn;
      AppCompatTextView cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      AppCompatTextView confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      id = R.id.tvDescribe;
      TextView tvDescribe = ViewBindings.findChildViewById(rootView, id);
      if (tvDescribe == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_welcome;
      AppCompatTextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcome == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all five lookups succeed.
      return new AppDialogPrivateAgreementBinding((LinearLayout) rootView, cancelBtn, confirmBtn,
          tvDescribe, tvTitle, tvWelcome);
    }
    // An ID with no resource entry makes getResourceName throw Resources.NotFoundException instead
    // of this error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
