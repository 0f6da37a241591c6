package com.talbera.bizlibrary.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose rows are [AdapterItem2]s, made by [onCreateItem] for each view type. A row past the
 * data (a footer, say) is shown a null model.
 */
abstract class BaseRvAdapter2<T>(data: MutableList<T>?) : RecyclerView.Adapter<BaseRvAdapter2.BindingViewHolder<T>>() {
    var data: MutableList<T> = data ?: mutableListOf()
        private set

    /** Hears the selected count of a list whose rows can be picked. */
    interface OnSelectionChangeListener {
        fun onSelectAllChangeListener(selectCountTotal: Int)
    }

    class BindingViewHolder<T>(val item: AdapterItem2<T>) : RecyclerView.ViewHolder(item.getRootView())

    abstract fun onCreateItem(viewType: Int): AdapterItem2<T>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder<T> {
        val item = onCreateItem(viewType)
        item.createBinding(LayoutInflater.from(parent.context), parent)
        item.initItemViews(item.getRootView())
        item.onSetViews()
        return BindingViewHolder(item)
    }

    override fun onBindViewHolder(holder: BindingViewHolder<T>, position: Int) {
        holder.item.onUpdateViews(data.getOrNull(position), position)
    }

    override fun getItemCount(): Int = data.size

    fun getItem(position: Int): T = data[position]

    /** A null list empties the rows. */
    fun setData(list: List<T>?) {
        data = list.orEmpty().toMutableList()
        notifyDataSetChanged()
    }

    fun addAll(list: List<T>?) {
        val start = itemCount
        data.addAll(list.orEmpty())
        notifyItemRangeInserted(start, itemCount - start)
    }
}
