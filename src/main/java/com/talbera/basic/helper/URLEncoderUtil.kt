package com.talbera.basic.helper

import java.net.URLEncoder

object URLEncoderUtil {
    /** UTF-8 form encoding; null gives "". */
    @JvmStatic
    fun getUrlEncode(value: String?): String = URLEncoder.encode(value ?: "", "UTF-8")
}
