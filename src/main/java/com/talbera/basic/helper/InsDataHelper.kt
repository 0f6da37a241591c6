package com.talbera.basic.helper

import android.content.Context
import com.talbera.basic.R
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData

/**
 * How cloud phones are named and summed up on screen.
 */
object InsDataHelper {

    /** The ids as the API takes them: "3,5,8". */
    @JvmStatic
    fun getInsIds(list: List<InstanceBean>): String = list.joinToString(",") { it.instanceId.toString() }

    /** The phone's name, or its code when it has none. */
    @JvmStatic
    fun getShortPadName(bean: InstanceBean): String = bean.instanceName.ifBlank { bean.instanceCode }

    /**
     * Time left until expTime, measured on the server's clock: "2 d 5 h", "5 h 12 min" or "12 min",
     * after [prefix] when there is one; "Expired" once expTime is reached.
     */
    @JvmStatic
    fun getInstanceLeftTimeStr(context: Context, prefix: String, bean: InstanceBean): String {
        val minutes = (bean.expTime - GlobalData.severTime) / 60_000
        if (minutes <= 0) return context.getString(R.string.basic_expired)
        val time = when {
            minutes >= 24 * 60 -> context.getString(R.string.basic_left_days, minutes / (24 * 60), minutes / 60 % 24)
            minutes >= 60 -> context.getString(R.string.basic_left_hours, minutes / 60, minutes % 60)
            else -> context.getString(R.string.basic_left_minutes, minutes)
        }
        return if (prefix.isEmpty()) time else "$prefix $time"
    }
}
