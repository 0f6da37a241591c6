package com.talbera.basic.bean

/** The choices of a filter dialog by name; [forIns] makes the cloud phone one (status and group). */
class FilterParams private constructor(private val values: Map<String, Any>) {
    fun hasFilter() = values.values.any { it != 0 && it != 0L }

    operator fun get(name: String) = values[name]

    /** An order list's filter: goods type and order type, 0 for all. */
    data class OrderParams(val spuType: Int, val orderType: Int) {
        fun hasFilter() = spuType != 0 || orderType != 0
    }

    companion object {
        fun forOrder(spuType: Int = 0, orderType: Int = 0) = OrderParams(spuType, orderType)
        fun default() = FilterParams(emptyMap())

        fun forIns(status: Int, groupId: Long) = FilterParams(mapOf("insStatus" to status, "groupId" to groupId))
    }
}

/** The cloud phone status code chosen: 0 any, 1 online, 3 expiring, -1 offline, -2 maintenance, -4 banned. */
val FilterParams.insStatus: Int get() = this["insStatus"] as? Int ?: 0

/** The group chosen, 0 for all. */
val FilterParams.groupId: Long get() = this["groupId"] as? Long ?: 0L
