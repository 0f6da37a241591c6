package com.talbera.message.fragment

import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.message.adapter.DiscoverItem
import com.talbera.message.bean.DiscoverBean

/** A tapped event opens its page, if it has one. */
class DiscoverItemCallback(private val fragment: DiscoverFragment) : DiscoverItem.ItemCallback {
    override fun onDiscoverClick(model: DiscoverBean) {
        if (model.jumpUrl.isBlank()) return
        GlobalJumpUtil.launchWeb(fragment.requireContext(), model.title, model.jumpUrl, "DiscoverFragment")
    }
}
