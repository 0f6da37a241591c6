package com.talbera.device.dialog

import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.device.adapter.InstanceFailItem
import com.talbera.device.bean.IFailReason

/** The phones a proxy task failed on, with their reasons. */
class ProxyFailAdapter : BaseRvAdapter2<IFailReason>(null) {
    override fun onCreateItem(viewType: Int): AdapterItem2<IFailReason> = InstanceFailItem()
}
