package com.talbera.basic.bean

/**
 * An update the server offers: [client] is its answer, [isMandatory] whether the app may go on
 * without it.
 */
data class AppUpdateDecision(val client: VersionBean, val isMandatory: Boolean) {
    companion object {
        /**
         * Null when the server's version is not newer than [currentVersionCode].
         */
        fun from(versionBean: VersionBean, currentVersionCode: Int): AppUpdateDecision? {
            if (versionBean.versionCode <= currentVersionCode) return null
            return AppUpdateDecision(versionBean, versionBean.forceUpdate)
        }
    }
}
