/*
 * Shows each given phone as one row of the platform's simple_list_item_1 layout, holding
 * InsDataHelper's short name for it; the row count is the list's size.
 */
package com.talbera.device.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.helper.InsDataHelper

/** The names of the phones to transfer. */
class TransferInstanceAdapter(private val list: List<InstanceBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {}

    /**
     * The cast holds because simple_list_item_1's root view is a TextView.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = InsDataHelper.getShortPadName(list[position])
    }

    override fun getItemCount() = list.size
}
