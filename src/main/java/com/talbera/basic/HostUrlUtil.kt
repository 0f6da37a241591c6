package com.talbera.basic

object HostUrlUtil {
    /** Retrofit needs a base URL that ends in "/". */
    fun toRetrofitBaseUrl(host: String): String = if (host.endsWith("/")) host else "$host/"
}
