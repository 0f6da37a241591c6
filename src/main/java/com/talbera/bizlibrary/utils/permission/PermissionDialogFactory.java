package com.talbera.bizlibrary.utils.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.talbera.bizlibrary.R;
import com.talbera.bizlibrary.dialog.CommonDialog;

import kotlin.Unit;

/**
 * Dialogs PermissionMgr shows around a permission request.
 */
public class PermissionDialogFactory {

    /**
     * Tells that the permission for {@code tipTitle} was refused. Its confirm button opens the app's
     * page in the system settings, for a result under {@code requestCode}, where it can be granted.
     */
    public static CommonDialog getRefuseTipDialog(String tipTitle, Context context, int requestCode) {
        CommonDialog.Config config = new CommonDialog.Config();
        config.setTitle(tipTitle);
        config.setDescription(context.getString(R.string.base_permission_refused_tip));
        config.setConfirmText(context.getString(R.string.base_permission_go_settings));
        CommonDialog[] dialog = new CommonDialog[1];
        config.setOnConfirm(() -> {
            FragmentActivity activity = dialog[0].getActivity();
            if (activity != null) {
                activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null)), requestCode);
            }
            return Unit.INSTANCE;
        });
        dialog[0] = config.build();
        return dialog[0];
    }
}
