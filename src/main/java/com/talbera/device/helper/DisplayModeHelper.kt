/*
 * Reads and saves the screen display mode per logged-in user in MMKV, under a key that appends the
 * stored user id, so each account keeps its own mode and "display_mode_large" is the default.
 */
package com.talbera.device.helper

import com.talbera.libutil.commonutil.MMKVUtil

/**
 * 显示模式工具类
 */
object DisplayModeHelper {

    /**
     * 获取当前保存的模式
     */
    @JvmStatic
    fun getCurrentDisplayMode(): String {
        val uid = MMKVUtil.decodeLong("userId", 0)
        // A user id of 0 means no stored user, so the default is returned without reading a
        // per-user key.
        if (uid != 0L) {
            return MMKVUtil.decodeString(
                "key_user_display_model$uid",
                "display_mode_large"
            )
        }
        return "display_mode_large"
    }

    /**
     * 保存屏幕显示模式
     */
    @JvmStatic
    fun saveCurrentDisplayMode(mode: String) {
        val uid = MMKVUtil.decodeLong("userId", 0)
        // With no user id, the mode is silently not saved.
        if (uid != 0L) {
            MMKVUtil.encode("key_user_display_model$uid", mode)
        }
    }
}
