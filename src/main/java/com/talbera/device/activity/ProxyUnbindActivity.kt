/*
 * Shows proxy groups and lets the user pick bound instances to unbind from their proxy. Groups
 * arrive through the intent and are shown in an expandable list backed by ProxyListAdapter.
 * Instances are fetched page by page through ProxyInsSelectViewModel, and the instancePageLiveData
 * observer merges each page into the adapter's instanceListMap, asking for further pages until a
 * group holds bindInstanceCount items or an empty page arrives. Adapter callbacks drive the count
 * label, the submit background and the all-select checkbox. Submitting sends the selected instance
 * ids to the view model, and the success event sets global refresh flags and closes the screen.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.adapter.ProxyListAdapter
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.databinding.BasicActivityGroupInstanceBinding
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.device.R
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.ProxyInsSelectViewModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.talbera.libutil.uiutil.widget.ToastHelper

class ProxyUnbindActivity : BaseTitleActivity() {
    private lateinit var binding: BasicActivityGroupInstanceBinding
    /**
     * Created only in initView, so the safe calls do nothing while it is still null.
     */
    var proxyAdapter: ProxyListAdapter? = null
    /**
     * Built on the first getViewModel call, which happens in observeViewModel during onCreate, and
     * scoped to this activity by ViewModelProvider.
     */
    private val viewModelLazy = lazy {
        createViewModel(this)
    }

    /**
     * The paging observer looks up each group's bindInstanceCount here, so a group missing from
     * this list is paged until an empty page comes back.
     */
    private var proxyGroupList: MutableList<ProxyIpBean> = ArrayList()
    
    // 按分组记录下一页页码，key为proxyIpId，value为下一页页码
    private val nextPageByProxyId = mutableMapOf<Long, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate so that getContentLayout already has a root to return if
        // it is called during it.
        binding = BasicActivityGroupInstanceBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.device_proxy_unbind)
        //获取intent数据
        @Suppress("UNCHECKED_CAST")
        proxyGroupList = intent.getSerializableExtra("proxy_ip_list") as? MutableList<ProxyIpBean> ?: mutableListOf()
        initView()
        observeViewModel()
        
        // 如果有数据，更新适配器
        if (proxyGroupList.isNotEmpty()) {
            // initView has just created the adapter, so the groups can be handed over here; an
            // empty list pushes nothing.
            proxyAdapter?.updateGroupList(proxyGroupList)
        }
    }

    override fun getContentLayout(): View {
        return binding.root
    }

    fun initView() {
        // 设置提交按钮文本为"解绑"
        binding.tvSubmit.text = resources.getString(com.talbera.basic.R.string.basic_unbind)
        binding.tvSelectCount.text =
            String.format(resources.getString(com.talbera.basic.R.string.basic_selected_device_count), 0)
        binding.tvSubmit.setBackgroundResource(com.talbera.basic.R.drawable.basic_theme_bg_btn_unable)
        
        // 设置IP分组的展开监听器，当展开时检查并加载数据
        binding.elvListView.setOnGroupExpandListener { groupPosition ->
            val groupBean = proxyAdapter?.getGroup(groupPosition) as ProxyIpBean
            val existingInsList = proxyAdapter?.instanceListMap?.get(groupBean.proxyIpId)

            Clog.d(
                "ProxyUnbind",
                "展开分组：${groupBean.proxyName}, 已有数据：${existingInsList?.size ?: 0}, 应加载：${groupBean.bindInstanceCount}"
            )

            // 检查是否需要加载数据
            if (existingInsList == null || existingInsList.isEmpty() || existingInsList.size < groupBean.bindInstanceCount) {
                Clog.d("ProxyUnbind", "需要请求分组 ${groupBean.proxyName} 的实例列表")

                // 调用请求实例方法
                requestInstances(groupBean, 0)
            } else {
                Clog.d("ProxyUnbind", "分组 ${groupBean.proxyName} 数据已完整，无需请求")
            }
        }
        
        proxyAdapter = ProxyListAdapter(200, this)
        proxyAdapter?.setGroupManageAdapterCallback(object :
            ProxyListAdapter.ProxyInsSelectCallback {
            override fun getAllSelectData(
                groupBeanList: MutableList<ProxyIpBean>,
                selectType: Int
            ) {
                loadAllSelectData(groupBeanList)
            }

            // Same completeness test as on expand, but the adapter's nextPage is forwarded, so a
            // value of 1 makes the observer select the whole group after its last page; already
            // complete data is selected at once.
            override fun getInstanceListData(groupBean: ProxyIpBean, nextPage: Int) {
                // 检查全选时是否需要加载数据
                val existingInsList = proxyAdapter?.instanceListMap?.get(groupBean.proxyIpId)

                Clog.d(
                    "ProxyUnbind",
                    "分组全选回调：${groupBean.proxyName}, 已有数据：${existingInsList?.size ?: 0}, 应加载：${groupBean.bindInstanceCount}"
                )

                if (existingInsList == null || existingInsList.isEmpty() || existingInsList.size < groupBean.bindInstanceCount) {
                    Clog.d("ProxyUnbind", "需要请求分组 ${groupBean.proxyName} 的实例列表用于全选")

                    // 调用请求实例方法
                    requestInstances(groupBean, nextPage)
                } else {
                    Clog.d("ProxyUnbind", "分组 ${groupBean.proxyName} 数据已完整，直接全选")

                    // 直接全选该分组
                    proxyAdapter?.setSelectAllByGroup(groupBean)
                    proxyAdapter?.notifyDataSetChanged()
                    proxyAdapter?.selectedInsCount()
                }
            }

            override fun deleteGroup(groupBean: ProxyIpBean?) {
                // 暂时不处理
            }

            override fun changeGroup(groupBean: ProxyIpBean?) {
                // 暂时不处理
            }

            // Switching any group or instance off clears the bottom all-select checkbox; switching
            // on never sets it again here.
            override fun switchGroupChange(groupBean: ProxyIpBean?, switch: Boolean) {
                if (!switch) {
                    Clog.d("ProxyUnbind", "switchGroupChange: cbAllSelect.isChecked = false")
                    binding.cbAllSelect.isChecked = false
                }
            }

            override fun switchInstanceChange(insBean: InstanceBean?, switch: Boolean) {
                // 当有实例被取消选中时，取消全选状态
                if (!switch) {
                    Clog.d("ProxyUnbind", "switchInstanceChange: cbAllSelect.isChecked = false")
                    binding.cbAllSelect.isChecked = false
                }
            }

            // Returns early once the activity is no longer alive so no view is touched after
            // teardown. Any count above 0 gives the enabled background; the submit listener does
            // not read this state, and clickSubmit does its own empty check.
            override fun setSelectInsCount(selectInsCount: Int) {
                if (!LifeCycleChecker.isActivitySurvival(this@ProxyUnbindActivity)) {
                    return
                }
                val buttonText =
                    String.format(
                        resources.getString(com.talbera.basic.R.string.basic_selected_device_count),
                        selectInsCount
                    )
                binding.tvSelectCount.text = buttonText
                if (selectInsCount > 0) {
                    binding.tvSubmit.setBackgroundResource(com.talbera.basic.R.drawable.basic_theme_bg_btn_enable)
                } else {
                    binding.tvSubmit.setBackgroundResource(com.talbera.basic.R.drawable.basic_theme_bg_btn_unable)
                }
            }
        })
        
        binding.elvListView.setDivider(null)
        binding.elvListView.setChildDivider(null)
        binding.elvListView.setGroupIndicator(null)
        binding.elvListView.setAdapter(proxyAdapter)
        binding.tvSubmit.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View) {
                clickSubmit()
            }
        })
        // Starts unchecked; the callbacks above only ever uncheck it.
        binding.cbAllSelect.isChecked = false
        binding.rlSelectAll.setOnClickListener(
            SelectAllClickListener(
                binding,
                this
            )
        )
    }

    override fun clickFunction() {
        // 跳转到转移设备记录页面，设置选择模式为select
        GlobalJumpUtil.launchTransferDeviceRecord(this, "select")
    }

    /**
     * 构建代理IP对象
     */
    private fun buildProxyIpBean(proxyIpId: Long, bindInstanceCount: Int = 0): ProxyIpBean {
        return ProxyIpBean(proxyIpId, bindInstanceCount = bindInstanceCount)
    }

    /**
     * 请求实例列表
     */
    fun requestInstances(proxyIpBean: ProxyIpBean, nextPage: Int) {
        var currentPage = nextPageByProxyId[proxyIpBean.proxyIpId]
        if (currentPage == null || currentPage == 0) {
            currentPage = 1
        }
        // Called again for each chained page; endLoad runs when paging for the group ends or a
        // load error arrives.
        startLoad()
        // 构建请求参数
        val req = InstanceReqBean(
            proxyId = proxyIpBean.proxyIpId,
        )
        getViewModel().loadInstances(
            currentPage,
            req,
            nextPage
        )
    }

    /**
     * The result arrives as a map of proxyIpId to instances on allInstancesLiveData.
     */
    fun loadAllSelectData(groupBeanList: MutableList<ProxyIpBean>) {
        Clog.d("ProxyUnbind", "开始加载全选数据，共 ${groupBeanList.size} 个分组")
        startLoad()
        val req = InstanceReqBean()
        getViewModel().loadAllInstances(
            groupBeanList,
            req
        )
    }

    private fun observeViewModel() {
        val viewModel = getViewModel()
        viewModel.instancePageLiveData.observe(this, EventObserver {
            val (result, proxyId, nextPage) = it
            val newList = result.list
            // An empty page ends paging for the group: anything already collected is pushed to the
            // adapter again and, for nextPage 1, the group is selected; with nothing collected
            // only the loading indicator is cleared.
            if (newList.isNullOrEmpty()) {
                proxyAdapter?.instanceListMap?.get(proxyId)?.let { collected ->
                    proxyAdapter?.addInsByGroup(collected, proxyId)
                    if (nextPage == 1) {
                        val groupBean = proxyGroupList.find { group -> group.proxyIpId == proxyId }
                        proxyAdapter?.setSelectAllByGroup(
                            buildProxyIpBean(proxyId, groupBean?.bindInstanceCount ?: 0)
                        )
                        proxyAdapter?.selectedInsCount()
                    }
                    proxyAdapter?.notifyDataSetChanged()
                }
                endLoad()
                return@EventObserver
            }
            val listMap = proxyAdapter?.instanceListMap ?: return@EventObserver
            val existingList = listMap[proxyId]
            // Merges by instanceId, e.g. stored ids 1, 2, 3 and a page with 3, 4 adds only 4. With
            // nothing stored, the page list itself becomes the stored list and later pages are
            // appended to it.
            if (!existingList.isNullOrEmpty()) {
                // 使用实例ID判断去重，避免重复添加
                listMap[proxyId]?.let { mutableExisting ->
                    result.list?.forEach { newInstance ->
                        val isExist = mutableExisting.any { it.instanceId == newInstance.instanceId }
                        if (!isExist) {
                            mutableExisting.add(newInstance)
                        }
                    }
                }
            } else {
                listMap[proxyId] = newList
            }

            // This value is the number of instances collected so far, compared against the group's
            // expected count.
            val bindInstanceCount = listMap[proxyId]!!.size
            // Int.MAX_VALUE for an unknown group keeps the test below always true, so only an
            // empty page ends the chain.
            val loadCount = proxyGroupList.find { group ->
                group.proxyIpId == proxyId
            }?.bindInstanceCount ?: Int.MAX_VALUE
            // Example with bindInstanceCount 25 and pages of 10: after page 1 there are 10 items,
            // so page 2 is stored and requested; after page 2 there are 20, so page 3; after page
            // 3 there are 25, so the list is pushed to the adapter and loading stops.
            if (bindInstanceCount < loadCount) {
                val pageInfo = result.page
                // The next page comes from the server's pageNo, so result.page must carry it.
                val pageNo = pageInfo?.pageNo!!
                nextPageByProxyId[proxyId] = pageNo + 1
                val proxyIpBean = buildProxyIpBean(proxyId)
                requestInstances(proxyIpBean, nextPage)
            } else {
                proxyAdapter?.addInsByGroup(listMap[proxyId]!!, proxyId)
                if (nextPage == 1) {
                    val groupBean = proxyGroupList.find { group -> group.proxyIpId == proxyId }
                    val buildProxyIpBean =
                        buildProxyIpBean(proxyId, groupBean?.bindInstanceCount ?: 0)
                    proxyAdapter?.setSelectAllByGroup(buildProxyIpBean)
                    proxyAdapter?.selectedInsCount()
                }
                endLoad()
                proxyAdapter?.notifyDataSetChanged()
            }
        })
        viewModel.loadErrorLiveData.observe(this, EventObserver { message ->
            ToastHelper.show(message)
            endLoad()
        })
        // Every group is pushed to the adapter before a single setSelectAll covers them all; an
        // empty map only clears loading.
        viewModel.allInstancesLiveData.observe(this, EventObserver { insListMap ->
            if (insListMap.isEmpty()) {
                endLoad()
                return@EventObserver
            }
            Clog.d("ProxyUnbind", "全选数据加载完成，共 ${insListMap.size} 个分组")
            for ((key, value) in insListMap) {
                proxyAdapter?.addInsByGroup(value, key)
                Clog.d("ProxyUnbind", "添加分组 proxyIpId=$key 的 ${value.size} 条数据")
            }
            Clog.d("ProxyUnbind", "所有数据加载完成，执行全选操作")
            proxyAdapter?.setSelectAll()
            proxyAdapter?.notifyDataSetChanged()
            endLoad()
        })
        // The refresh flags sit in GlobalData so other screens can see them; finish removes this
        // screen after the task list is launched.
        viewModel.unbindSuccessLiveData.observe(this, EventObserver {
            ToastHelper.show(resources.getString(R.string.device_proxy_unbind_success))
            GlobalData.needRefreshDevice = true
            GlobalData.needRefreshProxy = true
            // 解绑成功后跳转到代理任务列表页面
            GlobalJumpUtil.launchProxyTaskList(this)
            finish()
        })
        viewModel.unbindErrorLiveData.observe(this, EventObserver { message ->
            ToastHelper.show(message)
        })
        // Lets the view model show or hide the loading indicator directly.
        viewModel.loadingLiveData.observe(this, EventObserver { isLoading ->
            if (isLoading) {
                startLoad()
            } else {
                endLoad()
            }
        })
    }

    private fun getViewModel(): ProxyInsSelectViewModel {
        return viewModelLazy.value
    }

    /**
     * ViewModelProvider returns the instance already held for this activity and class, if there is
     * one, so the factory is used only when none exists.
     */
    private fun createViewModel(activity: ProxyUnbindActivity): ProxyInsSelectViewModel {
        val factory = DeviceViewModelFactory(activity)
        return ViewModelProvider(activity, factory).get(ProxyInsSelectViewModel::class.java)
    }

    fun clickSubmit() {
        val insList = proxyAdapter?.selectedInsList
        // Null adapter or no selection means there is nothing to send.
        if (insList.isNullOrEmpty()) {
            return
        }
        // Instances with ids 101 and 205 give "101,205".
        val insIds = insList.joinToString(",") { it.toInstanceIdText() }
        // A copy from DeepCopyUtils.deepCopyList is stored in GlobalData.selectInstanceList before
        // the unbind request starts.
        GlobalData.selectInstanceList = DeepCopyUtils.deepCopyList(insList)
        startLoad()
        
        // 调用解绑接口
        getViewModel().unbindProxy(
            "",
            insIds
        )
    }
    
    /**
     * Supplies the per-item text for joinToString in clickSubmit.
     */
    private fun InstanceBean.toInstanceIdText(): CharSequence {
        return this.instanceId.toString()
    }

    companion object
}
