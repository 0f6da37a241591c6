/*
 * Shows found phones through SearchInstanceItem rows that all share one callback. The callback
 * carries the single-mode choice and the selected count, and the count is worked out from each
 * InstanceBean's select flag rather than stored.
 */
package com.talbera.basic.adapter

import androidx.fragment.app.Fragment
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2

/**
 * Found phones to pick from: one ("choice_single") or up to [maxCount] ("choice_multiple"); the
 * listener hears the selected count after each change.
 */
class SearchDeviceAdapter(private val maxCount: Int, private val mode: String, fragment: Fragment, list: MutableList<InstanceBean>) :
    BaseRvAdapter2<InstanceBean>(list) {
    private var listener: OnSelectionChangeListener? = null
    private var singleId = 0L

    private val callback = object : SearchInstanceItem.ItemCallback {
        override val singleSelectInstanceId get() = singleId
        override val selectCount get() = data.count { it.select }
        override fun onSelectInstanceId(selectCountTotal: Int, instanceId: Long) {
            singleId = instanceId
            // In single mode every row is rebound against the new singleId.
            if (mode == "choice_single") notifyDataSetChanged()
            listener?.onSelectAllChangeListener(selectCountTotal)
        }
        override fun onExceedLimit() {}
    }

    override fun onCreateItem(viewType: Int): AdapterItem2<InstanceBean> = SearchInstanceItem(mode, maxCount, itemCallback = callback)

    fun setOnSelectionChangeListener(listener: OnSelectionChangeListener) {
        this.listener = listener
    }

    fun getSelectedItems(): MutableList<InstanceBean> = data.filter { it.select }.toMutableList()

    /** Selects up to [maxCount] phones (onExceed when some were left out), or none. */
    fun selectAllDevice(isSelectAll: Boolean, functionType: String, onExceed: () -> Unit) {
        // Takes the first maxCount rows in list order: with maxCount 2 over 5 rows, rows 0 and 1
        // are selected and onExceed is called. Passing false clears every row.
        data.forEachIndexed { index, ins -> ins.select = isSelectAll && index < maxCount }
        if (isSelectAll && data.size > maxCount) onExceed()
        notifyDataSetChanged()
        listener?.onSelectAllChangeListener(data.count { it.select })
    }
}
