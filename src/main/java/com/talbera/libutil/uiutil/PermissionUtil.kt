package com.talbera.libutil.uiutil

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Runtime permission checks.
 */
object PermissionUtil {

    /**
     * True when both external storage read and write are granted.
     */
    @JvmStatic
    fun canReadWriteSDCard(context: Context): Boolean {
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE) &&
            granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun granted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
