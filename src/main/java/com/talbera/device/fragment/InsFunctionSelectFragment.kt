/*
 * Shows the host activity's groups as an expandable list whose instances the user picks for a
 * multi-select submit. The host InsFunctionSelectActivity provides the page size, the submit label
 * and the request bean. Group and instance loads go to a view model shared with that activity, and
 * results come back through showGroupList, addInstancePage and addGroupInstances. The GroupAdapter
 * callback reports the selected count, which enables or disables the submit button. initView must
 * run first, because it sets insActivity and groupAdapter, and the load and update paths do
 * nothing when those are null.
 */
package com.talbera.device.fragment

import android.view.View
import androidx.fragment.app.createViewModelLazy
import com.talbera.basic.R
import com.talbera.basic.adapter.GroupAdapter
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.databinding.BasicFragmentGroupInstanceBinding
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.activity.InsFunctionSelectActivity
import com.talbera.device.viewmodel.InsFunctionSelectViewModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.LifeCycleChecker

class InsFunctionSelectFragment :
  BaseViewBindingFragment<BasicFragmentGroupInstanceBinding>() {
    /**
     * The view model is scoped to the activity's ViewModelStore and factory, so this fragment and
     * its host activity share one instance. It is created lazily on first access through the
     * viewModel getter.
     */
    private val viewModelLazy: Lazy<InsFunctionSelectViewModel> = createViewModelLazy(
            InsFunctionSelectViewModel::class,
            { requireActivity().viewModelStore }, factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    private val viewModel: InsFunctionSelectViewModel
        get() {
            return viewModelLazy.value
        }

    private var insActivity: InsFunctionSelectActivity? = null

    private var groupAdapter: GroupAdapter ?= null

    /**
     * Maps groupId to the page number to request next for that group. A missing entry or 0 means
     * page 1. Entries are written only in addInstancePage.
     */
    private var pageNumberMap = mutableMapOf<Long, Int>()

    override fun initView() {
        Clog.d("InsFunctionSelectActivity", "InsFunctionSelectFragment initView")
        // The cast throws ClassCastException if this fragment is hosted by any other activity.
        insActivity = requireActivity() as InsFunctionSelectActivity

        // Must follow the assignment above, because initAdapter reads the page size from
        // insActivity.
        initAdapter()

        mBinding.apply {
            cbAllSelect.isChecked = false
            // The count starts at 0 and submit stays disabled until setSelectInsCount reports a
            // positive count.
            tvSelectCount.text =
                String.format(resources.getString(R.string.basic_selected_device_count), 0)
            tvSubmit.text = insActivity?.getSubmitText()
            tvSubmit.isEnabled = false
            tvSubmit.setBackgroundResource(R.drawable.basic_theme_bg_btn_unable)
            tvSubmit.setOnFilterFastClickListener {
                // If the adapter is null, an empty list is submitted instead of nothing.
                val selectIns = groupAdapter?.selectedInsList ?: mutableListOf()
                insActivity?.submitSelected(selectIns)
            }

            rlSelectAll.setOnFilterFastClickListener {
                // The whole row toggles the checkbox by hand, and the new checked state picks
                // select-all or cancel.
                cbAllSelect.isChecked = !cbAllSelect.isChecked
                Clog.d(
                    "GroupAdapter",
                    "rlSelectAll  cbAllSelect.isChecked = ${cbAllSelect.isChecked}"
                )
                Clog.d("select_all", "cbAllSelect click +:${cbAllSelect.isChecked}")
                if (cbAllSelect.isChecked) {
                    groupAdapter?.setSelectAllData()
                } else {
                    groupAdapter?.cancelSelectAll()
                }
            }
        }
    }

    private fun initAdapter() {
        // Falls back to 500 per page when there is no activity reference.
        val pageSize = insActivity?.getPageSize() ?: 500
        groupAdapter =
            GroupAdapter("choice_multiple", pageSize, requireActivity()).apply {
                setGroupManageAdapterCallback(object : GroupAdapter.GroupManageAdapterCallback {
                    // Renaming and deleting groups do nothing on this selection screen, so these
                    // callbacks are empty.
                    override fun changeGroup(groupBean: GroupBean) {

                    }

                    override fun deleteGroup(groupBean: GroupBean) {

                    }

                    override fun setSelectInsCount(selectCount: Int) {
                        // The count and button are updated only while LifeCycleChecker reports the
                        // activity alive, so late adapter callbacks leave the views untouched.
                        if (LifeCycleChecker.isActivitySurvival(insActivity)) {
                            mBinding.tvSelectCount.text =
                                String.format(resources.getString(R.string.basic_selected_device_count), selectCount)
                            if (selectCount > 0) {
                                mBinding.tvSubmit.isEnabled = true
                                mBinding.tvSubmit.setBackgroundResource(R.drawable.basic_theme_bg_btn_enable)
                            } else {
                                mBinding.tvSubmit.isEnabled = false
                                mBinding.tvSubmit.setBackgroundResource(R.drawable.basic_theme_bg_btn_unable)
                            }
                        }
                    }

                    // The mode argument is not forwarded. The group list is requested only with
                    // the adapter's list.
                    override fun getAllSelectData(
                        groupBeanList: MutableList<GroupBean>,
                        mode: Int
                    ) {
                        // 请求所有组列表
                        requestGroupList(groupBeanList)
                    }

                    override fun getInstanceListData(
                        groupBean: GroupBean,
                        mode: Int
                    ) {
                        // 请求分组实例
                        loadInstanceList(groupBean, mode)
                    }

                    // Clearing a group here, or an instance in the next callback, only unticks the
                    // select-all box. Setting isChecked does not fire the rlSelectAll listener, so
                    // cancelSelectAll is not called and other selections stay.
                    override fun switchGroupChange(groupBean: GroupBean, groupSwitch: Boolean) {
                        if (!groupSwitch) {
                            Clog.d("GroupAdapter", "switchGroupChange  cbAllSelect.isChecked = false")
                            // 设置全选状态为未选中
                            mBinding.cbAllSelect.isChecked = false
                        }
                    }

                    override fun switchInstanceChange(
                        insBean: InstanceBean,
                        insSwitch: Boolean
                    ) {
                        if (!insSwitch) {
                            Clog.d("GroupAdapter", "switchInstanceChange  cbAllSelect.isChecked = false")
                            // 设置全选状态为未选中
                            mBinding.cbAllSelect.isChecked = false
                        }
                    }
                })
            }
        mBinding.elvListView.apply {
            this.setDivider(null)
            this.setChildDivider(null)
            this.setGroupIndicator(null)
            // Example: a group with instanceCount 30 and 10 cached instances triggers a load with
            // mode 0 (no auto select). With 30 cached, no request is made.
            this.setOnGroupExpandListener { groupPosition ->
                groupAdapter?.let {
                    val groupBean = it.getGroup(groupPosition) as GroupBean
                    val insList = it.instanceListMap[groupBean.groupId] ?: mutableListOf()
                    // 检查当前分组中的实例数是否等于总实例数
                    if (insList.isEmpty() || insList.size < groupBean.instanceCount) {
                        // 如果不相等，去请求数据
                        loadInstanceList(groupBean, 0)
                    }
                }
            }
            setAdapter(groupAdapter)
        }
    }

    /**
     * 请求分组列表数据
     */
    private fun requestGroupList(groupBeanList: MutableList<GroupBean>) {
        if (insActivity == null) {
            return
        }
        // The !! throws NullPointerException if the activity returns no request bean.
        viewModel.getSelectInstanceList(groupBeanList, insActivity?.getInstanceReqBean()!!)
    }

    /**
     * 设置分组列表数据
     */
    fun showGroupList(groupBeanList: MutableList<GroupBean>) {
        // The empty case shows the status view with the submit label inserted into the message,
        // hides the list and disables submit.
        if (groupBeanList.isEmpty()) {
            showStatus(
                com.talbera.bizlibrary.R.mipmap.base_ic_status_empty,
                String.format(
                    resources.getString(com.talbera.device.R.string.device_no_cloud_phone_available),
                    insActivity?.getSubmitText()
                )
            )
            mBinding.tvSubmit.setBackgroundResource(R.drawable.basic_theme_bg_btn_unable)
            mBinding.tvSubmit.isEnabled = false
            mBinding.elvListView.visibility = View.GONE
        } else {
            // Without an adapter there is nothing to fill, so the list and status stay as they
            // are.
            if (groupAdapter == null) {
                return
            }
            mBinding.elvListView.visibility = View.VISIBLE
            hideStatus()
            Clog.d("select_all", "getGroupListSuccess:${groupBeanList[0].childCurrent}")
            groupAdapter?.updateGroupList(groupBeanList)
            if (groupBeanList.size == 1) {
                // post defers the expand until the list has taken the new data. The survival check
                // skips it if the fragment is gone by then. Expanding fires the expand listener
                // above, which may load that group's instances.
                mBinding.elvListView.post {
                    if (!LifeCycleChecker.isFragmentSurvival(this)) {
                        return@post
                    }
                    // 展开第一组
                    mBinding.elvListView.expandGroup(0)
                }
            }
        }
    }

    /**
     * 请求实例列表请求
     */
    private fun loadInstanceList(groupBean: GroupBean, mode: Int) {
        if (insActivity == null) {
            return
        }
        // A null or 0 entry becomes page 1. Otherwise the page stored by addInstancePage is
        // requested.
        val pageNo = pageNumberMap[groupBean.groupId]
        viewModel.getInstanceList(
            if (pageNo == null || pageNo == 0) 1 else pageNo,
            groupBean,
            insActivity?.getInstanceReqBean()!!,
            mode
        )
    }

    /**
     * 组内添加实例列表
     */
    fun addInstancePage(instanceData: ApiResultList<MutableList<InstanceBean>>, groupBean: GroupBean, mode: Int) {
        // Paging counts as finished when the response has no items or no page info, so an empty
        // page stops the loop below.
        val isLastPage = instanceData.list.isNullOrEmpty() || instanceData.page == null
        val instanceListMap: MutableMap<Long, MutableList<InstanceBean>> =
            groupAdapter?.instanceListMap ?: mutableMapOf()
        //将数据拿到本地并拼接
        if (!instanceListMap[groupBean.groupId].isNullOrEmpty()) {
            instanceListMap[groupBean.groupId]?.let {
                instanceData.list?.forEach { item ->
                    if (it.find { it.instanceId == item.instanceId } == null) {
                        it.add(item)
                    }
                }
            }
        } else {    // 列表为空时重新赋值
            // When the group has no cached items, the response list itself becomes the cache, or a
            // new empty list if the response list is null.
            instanceListMap[groupBean.groupId] = instanceData.list ?: mutableListOf()
        }

        // 获取当前分组实例数
        val currentSize = instanceListMap[groupBean.groupId]!!.size
        // Keeps requesting page+1 until the cached list reaches instanceCount or paging ends. With instanceCount
        // 1200 and 500 per page, pages 1, 2 and 3 are fetched and the list is handed to the
        // adapter only after page 3.
        if (!isLastPage && currentSize < groupBean.instanceCount) {
            // 记录页码并再次发起请求
            pageNumberMap[groupBean.groupId] = instanceData.page!!.pageNo + 1
            // The next page is requested before the adapter is updated, so the user sees nothing
            // for this group until paging ends.
            loadInstanceList(groupBean, mode)
        } else {
            // 列表中添加新数据
            groupAdapter?.addInsByGroup(instanceListMap[groupBean.groupId]!!, groupBean.groupId)
            // 检测是否需要全选
            if (mode == 1) {
                // 设置全选
                groupAdapter?.setSelectAllByGroup(groupBean)
                // 判断是否需要开启全选
                groupAdapter?.selectedInsCount()
            }
            endLoad()
            // 刷新列表
            groupAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 添加分组实例
     */
    fun addGroupInstances(groupMap: MutableMap<GroupBean, MutableList<InstanceBean>>) {
        // An empty map returns at once, and endLoad is not called on this path.
        if (groupMap.isEmpty()) {
            return
        } else {
            //add the data of all group instances
            var isSet = false
            for ((group, instances) in groupMap) {
                groupAdapter?.addInsByGroup(instances, group.groupId)
                Clog.d("select_all", "设置：${group.groupName}全选")
                // Once any group's setSelectAllByGroup reports true through selectStatus, later
                // groups only get their instances added. Example: for groups A, B and C, if A
                // reports true, B and C are not auto-selected.
                if(!isSet){
                    groupAdapter?.setSelectAllByGroup(group,
                        selectStatus = { isSet = it })
                }

            }
            //If all instances are initialized for the first time, the selected total will be refreshed by selecting different instances
            groupAdapter?.selectedInsCount()
            // One recount and one refresh follow the loop, instead of one per group.
            groupAdapter?.notifyDataSetChanged()
            // 加载完成
            endLoad()
        }
    }

    override fun getViewBinding(): BasicFragmentGroupInstanceBinding {
        return BasicFragmentGroupInstanceBinding.inflate(layoutInflater)
    }

    /**
     * Nothing is observed here. Data arrives through the public methods that the host calls.
     */
    override fun initObserver() {

    }

    /**
     * The status panel shows only the icon and the tip. Its action button is always hidden here.
     */
    fun showStatus(imageDrawable: Int, textTip: String) {
        mBinding.layoutStatus.root.visibility = View.VISIBLE
        mBinding.layoutStatus.tvStatusFunction.visibility = View.GONE
        mBinding.layoutStatus.tvStatusTips.text = textTip
        mBinding.layoutStatus.ivStatusIcon.setImageResource(imageDrawable)
    }

    /**
     * Only the panel is hidden. Making the list visible again is left to the caller, as
     * showGroupList does.
     */
    fun hideStatus() {
        mBinding.layoutStatus.root.visibility = View.GONE
    }
}
