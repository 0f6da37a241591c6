package com.talbera.device.bean

/** The outcome of sharing cloud phones or renewing shares. */
class SharingResultBean(val successList: List<Success> = emptyList(), val failList: List<IFailReason> = emptyList()) {
    /** A phone shared or renewed: its share code (codes only) and when the share ends (ms). */
    class Success(val instanceName: String = "", val shareCode: String = "", val shareEndTime: Long = 0L)
}
