package com.talbera.device.dialog

import android.os.Bundle
import android.view.View
import com.talbera.basic.bean.FilterParams
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InsCountBean
import com.talbera.basic.bean.groupId
import com.talbera.basic.bean.insStatus
import com.talbera.basic.dialog.FilterOptionManager
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.dialog.BaseBottomDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.FiltrateGroupAdapter
import com.talbera.device.databinding.DeviceDialogFiltrateInsBinding
import com.luck.picture.lib.utils.DensityUtil

/**
 * 云机筛选弹窗.
 */
class InsFiltrateDialog(
    private val groupList: List<GroupBean>,
    private val insCountBean: InsCountBean?,
    private val initialParams: FilterParams = FilterParams.default(),
    private val onClickGroup: (group: GroupBean) -> Unit,
    private val onConfirm: (FilterParams) -> Unit
) : BaseBottomDialog2<DeviceDialogFiltrateInsBinding>() {

    private var adapter: FiltrateGroupAdapter? = null
    private val filterManager = FilterOptionManager()
    private var selectedStatus = initialParams.insStatus

    private fun initData() {
        filterManager.initSelection(selectedStatus)
        refreshCounts()
        setupGroupList()
    }

    private fun initListeners() {
        with(binding) {
            tvOnline.setOnFilterFastClickListener {
                // The codes passed to select must match those registered in bindFilterOptions.
                selectedStatus = filterManager.select(1)
            }
            tvExpire.setOnFilterFastClickListener {
                selectedStatus = filterManager.select(3)
            }
            tvMaintenance.setOnFilterFastClickListener {
                selectedStatus = filterManager.select(-2)
            }
            tvDisable.setOnFilterFastClickListener {
                selectedStatus = filterManager.select(-4)
            }
            tvOffline.setOnFilterFastClickListener {
                selectedStatus = filterManager.select(-1)
            }
            ivClose.setOnFilterFastClickListener { dismiss() }
            tvReset.setOnFilterFastClickListener { resetFilters() }
            tvConfirm.setOnFilterFastClickListener {
                // A null adapter falls back to group id 0L, the same value reset uses for no group
                // filter.
                val params = FilterParams.forIns(selectedStatus, adapter?.getSelectedGroupId() ?: 0L)
                // The global flag is 1 when the confirmed params carry any filter and 0 otherwise,
                // so it mirrors what onConfirm receives.
                GlobalData.filtrateState = if (params.hasFilter()) 1 else 0
                onConfirm(params)
                dismiss()
            }
        }
    }

    /**
     * 绑定可选筛选项.
     */
    private fun bindFilterOptions() {
        with(binding) {
            filterManager.register(1, tvOnline)
            filterManager.register(3, tvExpire)
            filterManager.register(-2, tvMaintenance)
            filterManager.register(-4, tvDisable)
            filterManager.register(-1, tvOffline)
            tvTitleGroup.text = String.format(
                requireActivity().resources.getString(R.string.device_all_groups),
                groupList.size
            )
        }
    }

    private fun resetFilters() {
        // Zero is the status that reset and default params use for no status filter.
        selectedStatus = 0
        filterManager.reset()
        adapter?.let {
            // The adapter is rebound only when a group was actually selected.
            if (it.getSelectedGroupId() != 0L) {
                it.setSelectedGroupId(0L)
                it.notifyDataSetChanged()
            }
        }
        GlobalData.filtrateState = 0
        // Reset applies the default params at once and closes the dialog, so the caller gets
        // onConfirm without the confirm button.
        onConfirm(FilterParams.default())
        dismiss()
    }

    private fun setupGroupList() {
        adapter = FiltrateGroupAdapter(
            groupList,
            initialParams.groupId
        ).apply {
            setItemClickListener(object : FiltrateGroupAdapter.ItemClickListener {
                override fun onItemClick(bean: GroupBean) {
                    // A tap is forwarded to the caller, and the selected group is read back from
                    // the adapter only on confirm.
                    onClickGroup(bean)
                }
            })
        }

        with(binding.rvGroup) {
            // The list height is capped at 57% of the screen, e.g. 2000 px gives 1140 px.
            maxHeight = (DensityUtil.getScreenHeight(activity) * 0.57).toInt()
            // The qualified this is needed because inside with, adapter alone would mean the
            // RecyclerView's own property.
            adapter = this@InsFiltrateDialog.adapter
        }
    }

    private fun refreshCounts() {
        with(binding) {
            // Without counts, the labels keep their layout text.
            val bean = insCountBean ?: return
            // Fragment resources need an attached context and throw otherwise, so detached calls
            // return early.
            if (!isAdded) {
                return
            }
            tvOnline.text = String.format(resources.getString(R.string.device_online), bean.onlineCount)
            tvExpire.text = String.format(resources.getString(R.string.device_expire), bean.expiringCount)
            tvMaintenance.text = String.format(resources.getString(R.string.device_maintenance), bean.maintainCount)
            tvDisable.text = String.format(resources.getString(R.string.device_banned), bean.disableCount)
            tvOffline.text = String.format(resources.getString(R.string.device_offline), bean.offlineCount)
        }
    }

    /**
     * Lets the caller show new counts after the dialog is open, with the same formatting as
     * refreshCounts; the constructor's insCountBean stays unchanged.
     */
    fun setStatusNum(numBean: InsCountBean?) {
        with(binding) {
            val bean = numBean ?: return
            if (!isAdded) {
                return
            }
            tvOnline.text = String.format(resources.getString(R.string.device_online), bean.onlineCount)
            tvExpire.text = String.format(resources.getString(R.string.device_expire), bean.expiringCount)
            tvMaintenance.text = String.format(resources.getString(R.string.device_maintenance), bean.maintainCount)
            tvDisable.text = String.format(resources.getString(R.string.device_banned), bean.disableCount)
            tvOffline.text = String.format(resources.getString(R.string.device_offline), bean.offlineCount)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every status code is registered with filterManager here, before initListeners and
        // initData call select and initSelection with those codes.
        bindFilterOptions()
        initListeners()
        initData()
    }

    companion object {
        fun newInstance(
            groups: List<GroupBean>,
            insCountBean: InsCountBean?,
            status: Int,
            groupId: Long,
            onClickGroup: (group: GroupBean) -> Unit,
            onConfirm: (FilterParams) -> Unit
        ): InsFiltrateDialog {
            return InsFiltrateDialog(
                groupList = groups,
                insCountBean = insCountBean,
                initialParams = FilterParams.forIns(status, groupId),
                onClickGroup = onClickGroup,
                onConfirm = onConfirm
            )
        }
    }
}
