/*
 * Reports pad item clicks and preview clicks to a listener, and asks it whether pads are
 * selectable.
 */
package com.talbera.device.listener

import com.talbera.basic.bean.InstanceBean
import com.talbera.device.adapter.PadGridItem

interface ItemPadCallback {

    fun onPadItemClick(padItem: PadGridItem)

    fun isPadSelectable(): Boolean

    fun onPreviewClick(previewUrl: String, instanceBean: InstanceBean)
}
