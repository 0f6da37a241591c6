/*
 * Maps order codes from the server to display values. Deal-type and pay-mode codes become string
 * resource ids, and proxy types are looked up in the globally cached config list. Product type is
 * turned into a localized string through the given Context.
 */
package com.talbera.transaction.helper

import android.content.Context
import com.talbera.basic.R
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.global.GlobalData

object OrderUtils {

    /**
     * Proxy-IP variants use the same text as their base deal type, and any unrecognized code falls
     * back to the subscribe text.
     */
    fun getDealType(dealType: String): Int {
        return when (dealType) {
            "subscribe", "subscribe_proxy_ip" -> {
                R.string.basic_subscribe //"开通"
            }

            "renewal", "renewal_proxy_ip" -> {
                R.string.basic_renew //续费
            }

            "upgrade" -> {
                R.string.basic_upgrade //"升级"
            }

            else -> {
                R.string.basic_subscribe //"开通"
            }
        }
    }

    fun getPayMode(payMode: String?): Int {
        return when {
            "alipay_app" == payMode -> {
                com.talbera.transaction.R.string.transaction_alipay//支付宝
            }

            "wx_app" == payMode -> {
                com.talbera.transaction.R.string.transaction_wechat//微信支付
            }

            else -> {
                com.talbera.transaction.R.string.transaction_unknown_method
            }
        }
    }

    /**
     * Returns the label of the first config entry whose value matches, or an empty string when
     * nothing matches.
     */
    fun getPoxyType(ipType: String): String {
        return GlobalData.configProxyTypeList.firstOrNull { it.value == ipType }?.label ?: ""
    }

    fun getProductType(context: Context, productType: String?): String {
        return if ("proxy_ip" == productType) {
            context.resources.getString(R.string.basic_proxy_ip)
        } else {
            context.resources.getString(R.string.basic_cloud_phone)
        }
    }

}
