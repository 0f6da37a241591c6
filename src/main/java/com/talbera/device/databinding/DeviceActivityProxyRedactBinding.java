/*
 * Holds direct references to the views of the device_activity_proxy_redact layout: a
 * RelativeLayout root holding five AppCompatEditText inputs alongside image, text and layout
 * views. Either inflate overload inflates the layout and passes its root to bind. bind finds each
 * required child by id in a fixed order and builds the instance through the private constructor. A
 * missing child stops bind at the first absent id with an exception, so a returned instance has
 * every field set.
 */
package com.talbera.device.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbera.device.R;

public final class DeviceActivityProxyRedactBinding implements ViewBinding {
    /**
     * Root of the inflated hierarchy, exposed only through getRoot; it is the View passed to bind,
     * cast to RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final AppCompatEditText etHost;

    @NonNull
    public final AppCompatEditText etName;

    @NonNull
    public final AppCompatEditText etPassword;

    @NonNull
    public final AppCompatEditText etPort;

    @NonNull
    public final AppCompatEditText etUsername;

    @NonNull
    public final AppCompatImageView ivCheckStatus;

    @NonNull
    public final AppCompatImageView ivProtocolArrow;

    @NonNull
    public final LinearLayout llContent;

    @NonNull
    public final LinearLayout llDetect;

    /**
     * Though its name starts with ll, this is a RelativeLayout, matching the type bind requests
     * for ll_operation_bar.
     */
    @NonNull
    public final RelativeLayout llOperationBar;

    @NonNull
    public final LinearLayout llProtocol;

    /**
     * Though its name starts with rl, this is a LinearLayout, matching the type bind requests for
     * rl_check_status_bar.
     */
    @NonNull
    public final LinearLayout rlCheckStatusBar;

    @NonNull
    public final AppCompatTextView tvCheckStatus;

    @NonNull
    public final AppCompatTextView tvPortErrorTip;

    @NonNull
    public final AppCompatTextView tvProtocol;

    @NonNull
    public final AppCompatTextView tvSave;

    private DeviceActivityProxyRedactBinding(@NonNull RelativeLayout rootView,
                                             @NonNull AppCompatEditText etHost,
                                             @NonNull AppCompatEditText etName,
                                             @NonNull AppCompatEditText etPassword,
                                             @NonNull AppCompatEditText etPort,
                                             @NonNull AppCompatEditText etUsername,
                                             @NonNull AppCompatImageView ivCheckStatus,
                                             @NonNull AppCompatImageView ivProtocolArrow,
                                             @NonNull LinearLayout llContent, @NonNull LinearLayout llDetect,
                                             @NonNull RelativeLayout llOperationBar,
                                             @NonNull LinearLayout llProtocol,
                                             @NonNull LinearLayout rlCheckStatusBar,
                                             @NonNull AppCompatTextView tvCheckStatus,
                                             @NonNull AppCompatTextView tvPortErrorTip,
                                             @NonNull AppCompatTextView tvProtocol,
                                             @NonNull AppCompatTextView tvSave) {
        this.rootView = rootView;
        this.etHost = etHost;
        this.etName = etName;
        this.etPassword = etPassword;
        this.etPort = etPort;
        this.etUsername = etUsername;
        this.ivCheckStatus = ivCheckStatus;
        this.ivProtocolArrow = ivProtocolArrow;
        this.llContent = llContent;
        this.llDetect = llDetect;
        this.llOperationBar = llOperationBar;
        this.llProtocol = llProtocol;
        this.rlCheckStatusBar = rlCheckStatusBar;
        this.tvCheckStatus = tvCheckStatus;
        this.tvPortErrorTip = tvPortErrorTip;
        this.tvProtocol = tvProtocol;
        this.tvSave = tvSave;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DeviceActivityProxyRedactBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is neither attached nor given a container's layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DeviceActivityProxyRedactBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent,
                                                           boolean attachToParent) {
        // Inflates with attach set to false so the layout's own root comes back; parent is passed
        // only so the root gets layout params suited to it.
        View root = inflater.inflate(R.layout.device_activity_proxy_redact, parent, false);
        // Attaching happens here instead; attachToParent true with a null parent throws a
        // NullPointerException on addView.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after the root may already be added to parent, so a missing view throws
        // while the root stays attached.
        return bind(root);
    }

    @NonNull
    public static DeviceActivityProxyRedactBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // id is set before each lookup, so a break leaves it naming the first absent view in this
        // order; et_host is checked first and tv_save last.
        missingId: {
            id = R.id.et_host;
            // The generic lookup is assigned to AppCompatEditText, so a view of another type at
            // et_host fails with a ClassCastException, not the missing-view error.
            AppCompatEditText etHost = ViewBindings.findChildViewById(rootView, id);
            if (etHost == null) {
                break missingId;
            }

            id = R.id.et_name;
            AppCompatEditText etName = ViewBindings.findChildViewById(rootView, id);
            if (etName == null) {
                break missingId;
            }

            id = R.id.et_password;
            AppCompatEditText etPassword = ViewBindings.findChildViewById(rootView, id);
            if (etPassword == null) {
                break missingId;
            }

            id = R.id.et_port;
            AppCompatEditText etPort = ViewBindings.findChildViewById(rootView, id);
            if (etPort == null) {
                break missingId;
            }

            id = R.id.et_username;
            AppCompatEditText etUsername = ViewBindings.findChildViewById(rootView, id);
            if (etUsername == null) {
                break missingId;
            }

            id = R.id.iv_check_status;
            AppCompatImageView ivCheckStatus = ViewBindings.findChildViewById(rootView, id);
            if (ivCheckStatus == null) {
                break missingId;
            }

            id = R.id.iv_protocol_arrow;
            AppCompatImageView ivProtocolArrow = ViewBindings.findChildViewById(rootView, id);
            if (ivProtocolArrow == null) {
                break missingId;
            }

            id = R.id.ll_content;
            LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
            if (llContent == null) {
                break missingId;
            }

            id = R.id.ll_detect;
            LinearLayout llDetect = ViewBindings.findChildViewById(rootView, id);
            if (llDetect == null) {
                break missingId;
            }

            id = R.id.ll_operation_bar;
            RelativeLayout llOperationBar = ViewBindings.findChildViewById(rootView, id);
            if (llOperationBar == null) {
                break missingId;
            }

            id = R.id.ll_protocol;
            LinearLayout llProtocol = ViewBindings.findChildViewById(rootView, id);
            if (llProtocol == null) {
                break missingId;
            }

            id = R.id.rl_check_status_bar;
            LinearLayout rlCheckStatusBar = ViewBindings.findChildViewById(rootView, id);
            if (rlCheckStatusBar == null) {
                break missingId;
            }

            id = R.id.tv_check_status;
            AppCompatTextView tvCheckStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvCheckStatus == null) {
                break missingId;
            }

            id = R.id.tv_port_error_tip;
            AppCompatTextView tvPortErrorTip = ViewBindings.findChildViewById(rootView, id);
            if (tvPortErrorTip == null) {
                break missingId;
            }

            id = R.id.tv_protocol;
            AppCompatTextView tvProtocol = ViewBindings.findChildViewById(rootView, id);
            if (tvProtocol == null) {
                break missingId;
            }

            id = R.id.tv_save;
            AppCompatTextView tvSave = ViewBindings.findChildViewById(rootView, id);
            if (tvSave == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded; the cast throws ClassCastException if the
            // root is not a RelativeLayout, and that is checked only after all children were
            // found.
            return new DeviceActivityProxyRedactBinding((RelativeLayout) rootView, etHost, etName, etPassword,
                etPort, etUsername, ivCheckStatus, ivProtocolArrow, llContent, llDetect, llOperationBar, llProtocol,
                rlCheckStatusBar, tvCheckStatus, tvPortErrorTip, tvProtocol, tvSave);
        }
        // Converts the numeric id into its resource name, for example <package>:id/et_port when
        // et_port was the first one absent, so the message identifies the view.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here rather than returning null keeps callers from ever holding a partly bound
        // instance.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
