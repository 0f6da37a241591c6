/*
 * Reads display, preview, disconnect and language settings from MMKV and turns the stored values
 * into indexes or bounded levels with fixed defaults. The per-instance image quality falls back to
 * the global quality, and getPreviewQuality builds on getPreviewQualityGrade.
 */
package com.talbera.basic.helper

import com.talbera.libutil.commonutil.MMKVUtil

object SettingUtil {

    /**
     * 获取本地设置的屏幕图像质量
     */
    @JvmStatic
    fun getPlayerImageQuality(): Int {
        // Defaults to level 2 when nothing is stored; the value is not range-checked here.
        return MMKVUtil.decodeInt(
            "player_image_quality_config",
            2
        )
    }

    @JvmStatic
    fun getInstancePlayerImageQuality(userId: Long, instanceId: Long): Int {
        // The key is the prefix followed by both ids as decimal text, so userId 12 and instanceId
        // 3 give the suffix "123"; a missing key falls back to the global quality.
        val get = MMKVUtil.decodeInt(
            "player_image_quality_instance_config" + userId + instanceId,
            getPlayerImageQuality()
        )
        // Clamps the result, so a stored 7 returns 4 and -1 returns 0.
        return get.coerceIn(0, 4)
    }

    /**
     * 获取无操作断连时间
     */
    @JvmStatic
    fun getDisconnectControlTime(): Int {
        // The key ends with the stored userId, or 0 when none is saved; the default 1800 maps to
        // index 2.
        val value = MMKVUtil.decodeInt(
            "key_cphone_no_ops_time" + MMKVUtil.decodeLong(
                "userId",
                0
            ),
            1800
        )

        // Only these three exact values map to 0, 1 and 2; any other stored value, such as 900,
        // gives 3.
        return when (value) {
            600 -> 0
            1200 -> 1
            1800 -> 2
            else -> 3
        }
    }

    @JvmStatic
    fun getPreviewQuality(): Int {
        // The grade is already limited to 0..2, so the else branch handles grade 0.
        var previewQualityGrade = getPreviewQualityGrade()
        // Grade to quality: 2 -> 90, 1 -> 80, 0 -> 40.
        return when (previewQualityGrade) {
            2 -> 90
            1 -> 80
            else -> 40
        }
    }

    @JvmStatic
    fun getPreviewQualityGrade(): Int {
        var previewQualityGrade =
            MMKVUtil.decodeInt("screenshot_definition_config", 0)
        // Out-of-range values fall back to 0 instead of the nearest bound, so 5 gives 0, not 2.
        if (previewQualityGrade < 0 || previewQualityGrade > 2) {
            previewQualityGrade = 0
        }
        return previewQualityGrade
    }

    /**
     * 获取语言种类索引
     */
    @JvmStatic
    fun getLanguageIndex(): Int {
        // The default "system" and any unlisted tag give index 0.
        return when (MMKVUtil.decodeString("client_language", "system")) {
            "zh-CN" -> {
                1
            }

            "en-US" -> {
                2
            }

            else -> 0
        }
    }

    @JvmStatic
    fun getPreviewShowType(): Int {
        // Returned as stored, with no range check.
        return MMKVUtil.decodeInt("screenshot_show_type_config", 0)
    }
}
