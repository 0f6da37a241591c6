/*
 * Reads the stored client language (default "system"), maps it through LanguageUtil to a server
 * language code, writes it to AppBuildConfig.LANGUAGE_CODE and returns it for Accept-Language.
 */
package com.talbera.basic.data.network

import com.talbera.basic.AppBuildConfig
import com.talbera.bizlibrary.utils.LanguageUtil
import com.talbera.libutil.commonutil.MMKVUtil

/**
 * 将当前 App 语言设置转为 HTTP `Accept-Language`。
 */
object AcceptLanguageResolver {

    @JvmStatic
    fun forHttpHeader(): String = syncAppLanguageCode()

    /** 与请求头同源，并写入 [AppBuildConfig.LANGUAGE_CODE]。 */
    @JvmStatic
    fun syncAppLanguageCode(): String {
        // Read on every call, so a language change applies to the next request.
        val stored = MMKVUtil.decodeString("client_language", "system")
        val code = LanguageUtil.getServerLanguageCode(
            LanguageUtil.getLanguageCode(stored!!),
        )
        AppBuildConfig.LANGUAGE_CODE = code
        return code
    }
}
