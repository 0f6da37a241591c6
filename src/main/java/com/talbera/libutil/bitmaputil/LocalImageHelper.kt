package com.talbera.libutil.bitmaputil

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import com.talbera.libutil.commonutil.Clog
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves images to local files.
 */
object LocalImageHelper {

    /**
     * Writes the app icon as a PNG file at path, at the drawable's own size. A file that can't be
     * written is logged and skipped.
     */
    fun saveApkIcon(path: String, icon: Drawable) {
        try {
            FileOutputStream(path).use { icon.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: IOException) {
            Clog.e("LocalImageHelper", "saveApkIcon $path", e)
        }
    }
}
