/*
 * Connects OS version list items to the activity by reading and writing its shared
 * selectedOsVersion field, then redraws the whole adapter after each selection so every item shows
 * the new selected state.
 */
package com.talbera.transaction.activity

import com.talbera.basic.bean.ConfigBean
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.transaction.adapter.OsVersionItem

class OsVersionItemCallback(
    private val activity: RedeemCodeAddActivity,
    private val adapter: BaseRvAdapter2<ConfigBean>,
) : OsVersionItem.ItemCallback {

    override fun getSelectedOsVersionId(): String = activity.selectedOsVersion

    // Selecting the already selected version clears the selection
    override fun onOsVersionSelected(value: String) {
        activity.selectedOsVersion = if (activity.selectedOsVersion == value) "" else value
        adapter.notifyDataSetChanged()
    }

}
