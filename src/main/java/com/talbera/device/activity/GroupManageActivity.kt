/*
 * Manages the user's phone groups in an ExpandableListView backed by GroupAdapter. loadGroups
 * fetches the groups, clears the cached phones and selection, and collapses every group. Expanding
 * a group pages in its phones through loadInstances. Create, rename, delete and move each go
 * through send, which on success marks the device list for refresh and reloads the groups. Move
 * asks for a target group in an AlertDialog and sends the phones selected in the adapter.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.adapter.GroupAdapter
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.datasource.InstanceDataSourceIml
import com.talbera.basic.dialog.ModifyNameDialog
import com.talbera.basic.global.GlobalData
import com.talbera.basic.helper.InsDataHelper
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.GroupMoveItem
import com.talbera.device.databinding.DeviceActivityGroupManageBinding
import com.talbera.device.datasource.GroupManageDataSourceIml
import com.talbera.device.helper.FunctionHelper
import com.talbera.libutil.uiutil.widget.ToastHelper
import kotlinx.coroutines.launch

/** The user's groups: create, rename and delete them, and move the phones picked in them to another group. */
class GroupManageActivity : BaseTitleActivity() {
    private lateinit var binding: DeviceActivityGroupManageBinding
    private lateinit var adapter: GroupAdapter
    private val dataSource = GroupManageDataSourceIml()
    private val insDataSource = InstanceDataSourceIml()
    /**
     * Shared by the group list request and the phone list requests.
     */
    private val reqBean = InstanceReqBean()
    /**
     * The last loaded list. The expand listener and the move dialog read groups by position from
     * it.
     */
    private var groups = listOf<GroupBean>()

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        binding = DeviceActivityGroupManageBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.manage_groups)
        adapter = GroupAdapter("group_manage", MAX_MOVE, this)
        adapter.setGroupManageAdapterCallback(object : GroupAdapter.GroupManageAdapterCallback {
            override fun changeGroup(groupBean: GroupBean) = nameGroup(groupBean)
            override fun deleteGroup(groupBean: GroupBean) = CommonDialog.create {
                title = getString(R.string.manage_group_delete)
                description = getString(R.string.manage_group_delete_tip, groupBean.groupName)
                // Deleting waits for the dialog's confirm.
                onConfirm = { send { dataSource.deleteGroup(groupBean.groupId) } }
            }.show(supportFragmentManager)
            // Move is enabled only while at least one phone is picked.
            override fun setSelectInsCount(selectCount: Int) { binding.tvMove.isEnabled = selectCount > 0 }
            override fun getAllSelectData(groupBeanList: MutableList<GroupBean>, mode: Int) {}
            override fun getInstanceListData(groupBean: GroupBean, mode: Int) = loadInstances(groupBean, mode)
            override fun switchGroupChange(groupBean: GroupBean, groupSwitch: Boolean) {}
            override fun switchInstanceChange(insBean: InstanceBean, insSwitch: Boolean) {}
        })
        binding.elvGroup.setAdapter(adapter)
        // Expanding a group loads its phones in mode 0, without picking them.
        binding.elvGroup.setOnGroupExpandListener { loadInstances(groups[it], 0) }
        binding.tvCreate.setOnFilterFastClickListener { nameGroup(null) }
        binding.tvMove.setOnFilterFastClickListener { pickGroup() }
        loadGroups()
    }

    override fun clickRefresh() = loadGroups()

    private fun loadGroups() {
        lifecycleScope.launch {
            requestApi({ _, msg -> loadFail(null, msg) }, { list, _ ->
                groups = list
                loadSuccess()
                // Cached phones and picks from the old list are dropped. Every group is collapsed
                // so its phones load again on the next expand.
                adapter.clearInsListMap()
                adapter.cancelSelectAll()
                adapter.updateGroupList(list)
                groups.indices.forEach { binding.elvGroup.collapseGroup(it) }
            }) { insDataSource.getGroupList(reqBean) }
        }
    }

    /** Loads the group's phones page after page; mode 1 then picks them all. */
    private fun loadInstances(group: GroupBean, mode: Int) {
        lifecycleScope.launch {
            requestApi({ _, msg -> ToastHelper.show(msg) }, { page, _ ->
                val loaded = if (group.childCurrent > 1) adapter.instanceListMap[group.groupId] ?: mutableListOf() else mutableListOf()
                adapter.addInsByGroup(loaded.apply { addAll(page.list.orEmpty()) }, group.groupId)
                // For example, at pageNo 1 of pageTotal 3, childCurrent becomes 2 and another
                // request follows. At page 3, or when there is no page info, paging stops.
                if (page.page?.let { it.pageNo < it.pageTotal } == true) {
                    // Each further page is fetched by a new call that launches its own coroutine.
                    // The select-all and count updates wait for the last page.
                    group.childCurrent++
                    loadInstances(group, mode)
                    return@requestApi
                }
                // Reset so the next load starts at page 1.
                group.childCurrent = 1
                if (mode == 1) adapter.setSelectAllByGroup(group)
                adapter.selectedInsCount()
                adapter.notifyDataSetChanged()
            }) { insDataSource.getInstanceList(reqBean, group, group.childCurrent) }
        }
    }

    /** Names a new group, or renames [group]. */
    private fun nameGroup(group: GroupBean?) {
        // The title says create or rename. The field starts with the current name and is limited
        // to NAME_MAX.
        ModifyNameDialog(getString(if (group == null) R.string.manage_group_create else R.string.manage_rename), getString(R.string.manage_group_name),
            getString(R.string.manage_name_cant_empty), FunctionHelper.NAME_MAX, group?.groupName.orEmpty()) { name ->
            send { if (group == null) dataSource.createGroup(name) else dataSource.renameGroup(group.groupId, name) }
        }.show(supportFragmentManager)
    }

    private fun pickGroup() {
        // -1 means no target picked. Choosing a group below replaces it with that group's id.
        var checked = -1L
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context) }
        // A copy of the current groups, so reloading them does not change the open dialog.
        list.adapter = object : BaseRvAdapter2<GroupBean>(groups.toMutableList()) {
            override fun onCreateItem(viewType: Int) = GroupMoveItem(object : GroupMoveItem.ItemCallback {
                override fun getCheckedGroupId() = checked
                override fun onGroupSelected(bean: GroupBean) {
                    checked = bean.groupId
                    notifyDataSetChanged()
                }
            })
        }
        AlertDialog.Builder(this).setTitle(R.string.manage_move_to).setView(list).setNegativeButton(R.string.base_cancel, null)
            .setPositiveButton(R.string.base_confirm) { _, _ ->
                if (checked >= 0) send { dataSource.moveDevicesToGroup(checked, InsDataHelper.getInsIds(adapter.selectedInsList)) }
            }.show()
    }

    /** The change was taken: the groups reload, and so does the device list when shown again. */
    @Suppress("UNCHECKED_CAST")
    private fun send(call: suspend () -> Any?) {
        lifecycleScope.launch {
            // A failure only shows the server's message; the groups are not reloaded.
            requestApi<Any?>({ _, msg -> ToastHelper.show(msg) }, { _, _ ->
                GlobalData.needRefreshDevice = true
                loadGroups()
            }) { call() as ApiBaseResult<Any?>? }
        }
    }

    private companion object {
        const val MAX_MOVE = 500
    }
}
