/*
 * Maps the integer picture-quality levels 0 to 4 to localized labels, with getters exposing the
 * private codes so callers can pass or compare them without knowing their values.
 */
package com.talbera.device.global

import android.content.Context
import com.talbera.basic.R

/**
 * 清晰度选项
 */
object PlayerVideoQualityOptions {
    private const val AUTO = 0       // 自动
    private const val HIGH = 1       // 高清
    private const val GENERAL = 2       // 标清
    private const val FAST = 3       // 流畅模式
    private const val FASTEST = 4       // 极速模式

    fun getAuto(): Int {
        return AUTO
    }

    fun getHigh(): Int {
        return HIGH
    }

    fun getGeneral(): Int {
        return GENERAL
    }

    fun getFast(): Int {
        return FAST
    }

    fun getFastest(): Int {
        return FASTEST
    }


    /**
     * Any level outside 0 to 4 falls back to the auto label, so a code such as 7 shows the same
     * text as AUTO.
     */
    fun getClarityName(context: Context, resolutionLevel: Int): String {
        return when (resolutionLevel) {
            AUTO -> context.resources.getString(R.string.basic_auto)
            HIGH -> context.resources.getString(R.string.basic_hd)
            GENERAL -> context.resources.getString(R.string.basic_sd)
            FAST -> context.resources.getString(R.string.basic_smooth)
            FASTEST -> context.resources.getString(R.string.basic_extreme)
            else -> context.resources.getString(R.string.basic_auto)
        }
    }

}
