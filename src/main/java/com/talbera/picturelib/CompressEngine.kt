package com.talbera.picturelib

import android.content.Context
import android.net.Uri
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import top.zibin.luban.Luban
import top.zibin.luban.OnNewCompressListener
import java.io.File

/**
 * Compresses picked pictures with Luban; pictures under 100 KB are kept as they are, and one that
 * can't be compressed is passed on uncompressed (a null result).
 */
class CompressEngine : CompressFileEngine {
    override fun onStartCompress(context: Context, source: ArrayList<Uri>, call: OnKeyValueResultCallbackListener) {
        Luban.with(context).load(source).ignoreBy(100).setCompressListener(object : OnNewCompressListener {
            override fun onStart() {}

            override fun onSuccess(source: String, compressFile: File) = call.onCallback(source, compressFile.absolutePath)

            override fun onError(source: String, e: Throwable) = call.onCallback(source, null)
        }).launch()
    }
}
