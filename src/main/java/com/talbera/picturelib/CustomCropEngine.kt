package com.talbera.picturelib

import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import com.luck.picture.lib.engine.CropFileEngine
import com.yalantis.ucrop.UCrop

/**
 * Crops the picked picture to a square (an avatar) with uCrop.
 */
class CustomCropEngine(private val context: Context) : CropFileEngine {
    override fun onStartCrop(fragment: Fragment, srcUri: Uri, destinationUri: Uri, dataSource: ArrayList<String>, requestCode: Int) {
        UCrop.of(srcUri, destinationUri).withAspectRatio(1f, 1f).start(context, fragment, requestCode)
    }
}
