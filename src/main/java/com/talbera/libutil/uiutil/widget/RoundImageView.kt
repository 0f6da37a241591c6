/*
 * Clips the image view's drawing to a rounded rectangle, using an outline provider and
 * clipToOutline, with an 8dp corner radius converted to pixels once when the view is built.
 */
package com.talbera.libutil.uiutil.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose content is clipped to rounded corners (8dp).
 */
class RoundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // At density 2.0 this is 16 px; the radius is not recomputed if the density later changes.
        val radius = 8 * resources.displayMetrics.density
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        clipToOutline = true
    }
}
