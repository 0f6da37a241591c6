/*
 * Serves an ExpandableListView from groupList and childMap. The map's keys are group positions,
 * because getGroupId returns the position as a Long. getGroupView and getChildView inflate a
 * binding only when no recycled view is given, and store the subclass's holder as the root's tag.
 * On every call they hand that tag to bindGroupView or bindChildView. Counts and items read the
 * lists live, so callers change them and then notify the adapter.
 */
package com.talbera.bizlibrary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter

/**
 * An ExpandableListView adapter over groups and, per group id, their children. Subclasses make the
 * bindings and holders (kept as the rows' tags) and bind them.
 */
abstract class BaseExpandableAdapter<G, C>(
    val context: Context,
    val groupList: MutableList<G>,
    val childMap: MutableMap<Long, MutableList<C>>
) : BaseExpandableListAdapter() {

    abstract fun getGroupLayoutRes(): Int
    abstract fun getChildLayoutRes(): Int
    abstract fun createGroupBinding(inflater: LayoutInflater, parent: ViewGroup): Any
    abstract fun createChildBinding(inflater: LayoutInflater, parent: ViewGroup): Any
    abstract fun getRootViewFromBinding(binding: Any): View
    abstract fun createGroupViewHolder(binding: Any): Any
    abstract fun createChildViewHolder(binding: Any): Any
    abstract fun bindGroupView(holder: Any, group: G, isExpanded: Boolean)
    abstract fun bindChildView(holder: Any, groupPosition: Int, childPosition: Int, child: C, isLastChild: Boolean)

    override fun getGroupCount() = groupList.size

    /**
     * Group 2's children are childMap[2L]. A group with no entry counts 0 children.
     */
    override fun getChildrenCount(groupPosition: Int) = childMap[getGroupId(groupPosition)]?.size ?: 0

    override fun getGroup(groupPosition: Int): G = groupList[groupPosition]

    /**
     * This reads the same key as getChildrenCount. The non-null assertion holds whenever that
     * count was nonzero.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): C = childMap[getGroupId(groupPosition)]!![childPosition]

    /**
     * Ids are positions, which is why hasStableIds is false below.
     */
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // A recycled view keeps the holder set when it was first inflated, so its tag must not be
        // replaced elsewhere.
        val view = convertView ?: createGroupBinding(LayoutInflater.from(context), parent).let { binding ->
            getRootViewFromBinding(binding).also { it.tag = createGroupViewHolder(binding) }
        }
        bindGroupView(view.tag, getGroup(groupPosition), isExpanded)
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: createChildBinding(LayoutInflater.from(context), parent).let { binding ->
            getRootViewFromBinding(binding).also { it.tag = createChildViewHolder(binding) }
        }
        bindChildView(view.tag, groupPosition, childPosition, getChild(groupPosition, childPosition), isLastChild)
        return view
    }
}
