/*
 * Shows a group's app icons as PreInstallListAppItem cells. The callback given to each cell opens
 * the upload screen for this group, using the item binding's context and the group id as text.
 */
package com.talbera.message.adapter

import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.message.bean.PreInstallGroupBean
import com.talbera.message.bean.PreinstallAppIcon
import com.talbera.message.databinding.ItemPreinstallListLayoutBinding

/** A group's icon strip; its "add" cell opens the upload into the group. */
class PreInstallGroupAppAdapter(
    data: MutableList<PreinstallAppIcon>,
    private val binding: ItemPreinstallListLayoutBinding,
    private val group: PreInstallGroupBean
) : BaseRvAdapter2<PreinstallAppIcon>(data) {
    /**
     * Each created cell gets its own callback object, all bound to the same group.
     */
    override fun onCreateItem(viewType: Int): AdapterItem2<PreinstallAppIcon> =
        PreInstallListAppItem(object : PreInstallListAppItem.ItemCallback {
            override fun onAddClick() {
                GlobalJumpUtil.launchPreInstallUpload(binding.root.context, group.preinstallGroupId.toString())
            }
        })
}
