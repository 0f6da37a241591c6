package com.talbera.basic.helper

import android.app.Activity
import com.talbera.basic.global.GlobalJumpUtil

/**
 * Follows a tapped advert: "display" adverts only show; others open their link.
 */
object AdJumpHelper {
    fun jump(activity: Activity, from: String, interactType: String, jumpLink: String, jumpPage: String) {
        if (interactType == "display" || jumpLink.isEmpty()) return
        GlobalJumpUtil.launchWeb(activity, jumpPage, jumpLink, from)
    }
}
