/*
 * Holds direct references to the views of the device_activity_player layout, so callers reach them
 * without repeated lookups. Either inflate overload inflates that layout and hands its root to
 * bind. bind looks up each required child by id in a fixed order, wraps the two included
 * sub-layouts in their own binding objects, and builds the instance through the private
 * constructor. If any required view is absent, bind stops at the first one and throws, so a
 * returned instance has every field set. The root must be a FrameLayout, because bind casts it to
 * one.
 */
package com.talbera.device.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talbera.device.R;
import com.sdk.cphone.view.SdkView;

public final class DeviceActivityPlayerBinding implements ViewBinding {
    /**
     * Root of the inflated hierarchy, kept private and exposed only through getRoot; it is the
     * View that was passed to bind, cast to FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout bottomLayout;

    @NonNull
    public final RelativeLayout flMountLoading;

    @NonNull
    public final FrameLayout flPermission;

    @NonNull
    public final AppCompatImageView ivBack;

    @NonNull
    public final AppCompatImageView ivHome;

    @NonNull
    public final AppCompatImageView ivNextInstance;

    @NonNull
    public final AppCompatImageView ivPreInstance;

    @NonNull
    public final AppCompatImageView ivPreview;

    @NonNull
    public final AppCompatImageView ivRecent;

    @NonNull
    public final AppCompatImageView ivSignal;

    @NonNull
    public final AppCompatImageView ivSignalArrow;

    /**
     * Not a View but the binding object for the included layout with id layout_abnormal_switch,
     * which bind builds from that layout's root; the views inside the included layout are reached
     * through this object.
     */
    @NonNull
    public final DeviceLayoutPadAbnormalBinding layoutAbnormalSwitch;

    /**
     * Binding object for the included layout with id layout_network_tip, built by bind in the same
     * way as layoutAbnormalSwitch.
     */
    @NonNull
    public final DeviceLayoutNetworkTipBinding layoutNetworkTip;

    @NonNull
    public final LinearLayout llFps;

    @NonNull
    public final LinearLayout llNetwork;

    @NonNull
    public final SdkView playView;

    @NonNull
    public final RelativeLayout playViewLayout;

    @NonNull
    public final RelativeLayout playViewParent;

    @NonNull
    public final FrameLayout playViewSlot;

    @NonNull
    public final LinearLayout playViewStage;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final RelativeLayout rlSwitchInstance;

    @NonNull
    public final RelativeLayout topLayout;

    @NonNull
    public final AppCompatTextView tvExitPlayerTop;

    @NonNull
    public final AppCompatTextView tvFps;

    @NonNull
    public final AppCompatTextView tvInstanceName;

    @NonNull
    public final TextView tvLoadingTip;

    /**
     * Despite the tv prefix, this is an AppCompatImageView, matching the type bind requests for
     * tv_more_top.
     */
    @NonNull
    public final AppCompatImageView tvMoreTop;

    @NonNull
    public final AppCompatTextView tvSignal;

    private DeviceActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomLayout,
                                        @NonNull RelativeLayout flMountLoading, @NonNull FrameLayout flPermission,
                                        @NonNull AppCompatImageView ivBack, @NonNull AppCompatImageView ivHome,
                                        @NonNull AppCompatImageView ivNextInstance,
                                        @NonNull AppCompatImageView ivPreInstance,
                                        @NonNull AppCompatImageView ivPreview, @NonNull AppCompatImageView ivRecent,
                                        @NonNull AppCompatImageView ivSignal,
                                        @NonNull AppCompatImageView ivSignalArrow,
                                        @NonNull DeviceLayoutPadAbnormalBinding layoutAbnormalSwitch,
                                        @NonNull DeviceLayoutNetworkTipBinding layoutNetworkTip,
                                        @NonNull LinearLayout llFps, @NonNull LinearLayout llNetwork,
                                        @NonNull SdkView playView, @NonNull RelativeLayout playViewLayout,
                                        @NonNull RelativeLayout playViewParent, @NonNull FrameLayout playViewSlot,
                                        @NonNull LinearLayout playViewStage, @NonNull ProgressBar progress,
                                        @NonNull RelativeLayout rlSwitchInstance, @NonNull RelativeLayout topLayout,
                                        @NonNull AppCompatTextView tvExitPlayerTop,
                                        @NonNull AppCompatTextView tvFps,
                                        @NonNull AppCompatTextView tvInstanceName,
                                        @NonNull TextView tvLoadingTip,
                                        @NonNull AppCompatImageView tvMoreTop,
                                        @NonNull AppCompatTextView tvSignal) {
        this.rootView = rootView;
        this.bottomLayout = bottomLayout;
        this.flMountLoading = flMountLoading;
        this.flPermission = flPermission;
        this.ivBack = ivBack;
        this.ivHome = ivHome;
        this.ivNextInstance = ivNextInstance;
        this.ivPreInstance = ivPreInstance;
        this.ivPreview = ivPreview;
        this.ivRecent = ivRecent;
        this.ivSignal = ivSignal;
        this.ivSignalArrow = ivSignalArrow;
        this.layoutAbnormalSwitch = layoutAbnormalSwitch;
        this.layoutNetworkTip = layoutNetworkTip;
        this.llFps = llFps;
        this.llNetwork = llNetwork;
        this.playView = playView;
        this.playViewLayout = playViewLayout;
        this.playViewParent = playViewParent;
        this.playViewSlot = playViewSlot;
        this.playViewStage = playViewStage;
        this.progress = progress;
        this.rlSwitchInstance = rlSwitchInstance;
        this.topLayout = topLayout;
        this.tvExitPlayerTop = tvExitPlayerTop;
        this.tvFps = tvFps;
        this.tvInstanceName = tvInstanceName;
        this.tvLoadingTip = tvLoadingTip;
        this.tvMoreTop = tvMoreTop;
        this.tvSignal = tvSignal;
    }

    /**
     * Returns the same view that was passed to bind; every public view field is a descendant of
     * it.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DeviceActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DeviceActivityPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // Always inflates with attach set to false, even when the caller asks to attach, so the
        // returned root is the layout's own root rather than the parent. parent is still passed so
        // the root's layout params are generated for that container.
        View root = inflater.inflate(R.layout.device_activity_player, parent, false);
        // Attaching is done by hand here; passing true with a null parent throws a
        // NullPointerException on the addView call.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so if a required view is missing, the exception is thrown
        // while the root is already inside parent.
        return bind(root);
    }

    @NonNull
    public static DeviceActivityPlayerBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each step writes id before its lookup, so breaking out of this labeled block leaves id
        // holding the first required id that was not found. Lookups run in the order shown, and
        // that order decides which id is reported when several are absent.
        missingId: {
            id = R.id.bottom_layout;
            // findChildViewById searches beneath rootView, skipping rootView itself, and returns
            // null when no descendant carries the id.
            LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
            if (bottomLayout == null) {
                break missingId;
            }

            id = R.id.fl_mount_loading;
            RelativeLayout flMountLoading = ViewBindings.findChildViewById(rootView, id);
            if (flMountLoading == null) {
                break missingId;
            }

            id = R.id.fl_permission;
            FrameLayout flPermission = ViewBindings.findChildViewById(rootView, id);
            if (flPermission == null) {
                break missingId;
            }

            id = R.id.iv_back;
            AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.iv_home;
            AppCompatImageView ivHome = ViewBindings.findChildViewById(rootView, id);
            if (ivHome == null) {
                break missingId;
            }

            id = R.id.iv_next_instance;
            AppCompatImageView ivNextInstance = ViewBindings.findChildViewById(rootView, id);
            if (ivNextInstance == null) {
                break missingId;
            }

            id = R.id.iv_pre_instance;
            AppCompatImageView ivPreInstance = ViewBindings.findChildViewById(rootView, id);
            if (ivPreInstance == null) {
                break missingId;
            }

            id = R.id.iv_preview;
            AppCompatImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
            if (ivPreview == null) {
                break missingId;
            }

            id = R.id.iv_recent;
            AppCompatImageView ivRecent = ViewBindings.findChildViewById(rootView, id);
            if (ivRecent == null) {
                break missingId;
            }

            id = R.id.iv_signal;
            AppCompatImageView ivSignal = ViewBindings.findChildViewById(rootView, id);
            if (ivSignal == null) {
                break missingId;
            }

            id = R.id.iv_signal_arrow;
            AppCompatImageView ivSignalArrow = ViewBindings.findChildViewById(rootView, id);
            if (ivSignalArrow == null) {
                break missingId;
            }

            id = R.id.layout_abnormal_switch;
            // Looked up as a plain View because the included layout's children are resolved
            // through its own binding, which the next line creates from this view.
            View layoutAbnormalSwitch = ViewBindings.findChildViewById(rootView, id);
            if (layoutAbnormalSwitch == null) {
                break missingId;
            }
            DeviceLayoutPadAbnormalBinding binding_layoutAbnormalSwitch =
                    DeviceLayoutPadAbnormalBinding.bind(layoutAbnormalSwitch);

            id = R.id.layout_network_tip;
            View layoutNetworkTip = ViewBindings.findChildViewById(rootView, id);
            if (layoutNetworkTip == null) {
                break missingId;
            }
            DeviceLayoutNetworkTipBinding binding_layoutNetworkTip =
                    DeviceLayoutNetworkTipBinding.bind(layoutNetworkTip);

            id = R.id.ll_fps;
            LinearLayout llFps = ViewBindings.findChildViewById(rootView, id);
            if (llFps == null) {
                break missingId;
            }

            id = R.id.ll_network;
            LinearLayout llNetwork = ViewBindings.findChildViewById(rootView, id);
            if (llNetwork == null) {
                break missingId;
            }

            id = R.id.play_view;
            // The generic lookup is assigned to SdkView, so a view at play_view of another type
            // fails here with a ClassCastException rather than the missing-view error.
            SdkView playView = ViewBindings.findChildViewById(rootView, id);
            if (playView == null) {
                break missingId;
            }

            id = R.id.play_view_layout;
            RelativeLayout playViewLayout = ViewBindings.findChildViewById(rootView, id);
            if (playViewLayout == null) {
                break missingId;
            }

            id = R.id.play_view_parent;
            RelativeLayout playViewParent = ViewBindings.findChildViewById(rootView, id);
            if (playViewParent == null) {
                break missingId;
            }

            id = R.id.play_view_slot;
            FrameLayout playViewSlot = ViewBindings.findChildViewById(rootView, id);
            if (playViewSlot == null) {
                break missingId;
            }

            id = R.id.play_view_stage;
            LinearLayout playViewStage = ViewBindings.findChildViewById(rootView, id);
            if (playViewStage == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.rl_switch_instance;
            RelativeLayout rlSwitchInstance = ViewBindings.findChildViewById(rootView, id);
            if (rlSwitchInstance == null) {
                break missingId;
            }

            id = R.id.top_layout;
            RelativeLayout topLayout = ViewBindings.findChildViewById(rootView, id);
            if (topLayout == null) {
                break missingId;
            }

            id = R.id.tv_exit_player_top;
            AppCompatTextView tvExitPlayerTop = ViewBindings.findChildViewById(rootView, id);
            if (tvExitPlayerTop == null) {
                break missingId;
            }

            id = R.id.tv_fps;
            AppCompatTextView tvFps = ViewBindings.findChildViewById(rootView, id);
            if (tvFps == null) {
                break missingId;
            }

            id = R.id.tv_instance_name;
            AppCompatTextView tvInstanceName = ViewBindings.findChildViewById(rootView, id);
            if (tvInstanceName == null) {
                break missingId;
            }

            id = R.id.tv_loading_tip;
            TextView tvLoadingTip = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadingTip == null) {
                break missingId;
            }

            id = R.id.tv_more_top;
            AppCompatImageView tvMoreTop = ViewBindings.findChildViewById(rootView, id);
            if (tvMoreTop == null) {
                break missingId;
            }

            id = R.id.tv_signal;
            AppCompatTextView tvSignal = ViewBindings.findChildViewById(rootView, id);
            if (tvSignal == null) {
                break missingId;
            }

            // Reached only when all lookups succeeded. The cast throws ClassCastException if the
            // root is not a FrameLayout, and that is checked only after every child was found.
            return new DeviceActivityPlayerBinding((FrameLayout) rootView, bottomLayout, flMountLoading,
                flPermission, ivBack, ivHome, ivNextInstance, ivPreInstance, ivPreview, ivRecent, ivSignal,
                ivSignalArrow, binding_layoutAbnormalSwitch, binding_layoutNetworkTip, llFps, llNetwork,
                playView, playViewLayout, playViewParent, playViewSlot, playViewStage, progress, rlSwitchInstance,
                topLayout, tvExitPlayerTop, tvFps, tvInstanceName, tvLoadingTip, tvMoreTop, tvSignal);
        }
        // Turns the numeric id into its full resource name, such as <package>:id/iv_home when
        // iv_home was the first one missing, so the message names the view.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly bound instance.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
