/*
 * Wraps Glide loading into an ImageView. Each public entry gets its request from build, which
 * passes data through normalize to turn res-style strings and Uris into an integer resource id,
 * attaches placeholder and error drawables when non-zero, and then each entry adds its own shape
 * transform before into(view). Glide.with(view) ties the request to the lifecycle of the view's
 * host.
 */
package com.talbera.bizlibrary.utils.image

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * 基于 Glide 的简单封装，统一约定占位图/错误图等逻辑：
 *
 * - data 若为数字类型，会被当作 drawable 资源 id；
 * - data 为 URL/String/File 时按默认行为加载。
 */
object ImageLoader {

    private fun build(view: ImageView, data: Any?, placeholderRes: Int, errorRes: Int): RequestBuilder<Drawable> =
        Glide.with(view).load(normalize(data)).let { builder ->
            var req = builder
            // 0 is the default and means no placeholder or error drawable is set.
            if (placeholderRes != 0) req = req.placeholder(placeholderRes)
            if (errorRes != 0) req = req.error(errorRes)
            req
        }

    @JvmStatic
    @JvmOverloads
    fun load(view: ImageView, data: Any?, @DrawableRes placeholderRes: Int = 0, @DrawableRes errorRes: Int = 0) {
        build(view, data, placeholderRes, errorRes).into(view)
    }

    @JvmStatic
    @JvmOverloads
    fun loadCircle(view: ImageView, data: Any?, @DrawableRes placeholderRes: Int = 0, @DrawableRes errorRes: Int = 0) {
        build(view, data, placeholderRes, errorRes).circleCrop().into(view)
    }

    @JvmStatic
    @JvmOverloads
    fun loadRoundedDp(
        view: ImageView,
        data: Any?,
        radiusDp: Float,
        @DrawableRes placeholderRes: Int = 0,
        @DrawableRes errorRes: Int = 0
    ) {
        // The dp radius is scaled by screen density and truncated, e.g. 3.5dp at density 2.75
        // gives 9.625, so 9px.
        val radiusPx = (radiusDp * view.resources.displayMetrics.density).toInt()
        // CenterCrop runs before RoundedCorners so the corners are cut on the already cropped
        // image that fills the view.
        build(view, data, placeholderRes, errorRes)
            .transform(CenterCrop(), RoundedCorners(radiusPx))
            .into(view)
    }

    /**
     * 兼容 `res://xxx/123456` 这种写法：若字符串包含 `res://` 且末尾是数字，则把该数字作为 drawable 资源 id。
     *
     * 另外也兼容 [Uri] 的 `res://` scheme。
     */
    private fun normalize(data: Any?): Any? {
        if (data is String && data.contains("res://")) {
            val candidate = data.substringAfterLast('/').toIntOrNull()
            if (candidate != null) return candidate
        }

        // The same applies to a Uri: a non-numeric last segment returns the Uri as it is.
        if (data is Uri && data.scheme == "res") {
            val candidate = data.lastPathSegment?.toIntOrNull()
            if (candidate != null) return candidate
        }

        return data
    }
}
