package com.talbera.basic.helper

import com.talbera.basic.bean.InstanceBean

object InsDataHelper {
    /** The phones' instance ids, comma-joined, as the API takes them. */
    fun getInsIds(list: List<InstanceBean>): String = list.joinToString(",") { it.instanceId.toString() }
}
