/*
 * Runs in one of two modes, set by whether the "instance_id" extra is non-zero. With an id, the
 * list shows the user's proxies for a single choice. Without one, it shows all phones for multiple
 * choice and binds the proxies from "proxy_ip_list" to the checked phones. load picks the matching
 * view model, and both result streams go through show, which rebuilds the list adapter. proxies
 * and instances keep the shown rows so submit can map checked positions back to ids. Bind success
 * shows a tip, sets the device and proxy refresh flags, opens the proxy task list and finishes.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ArrayAdapter
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.bean.ProxyReqBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceActivityProxyBindBinding
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.ProxyInsSelectViewModel
import com.talbera.device.viewmodel.ProxyIpViewModel
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Binds proxies to cloud phones: one phone (extra "instance_id") picks one of the user's proxies;
 * proxies from the list (extra "proxy_ip_list") go to up to 200 chosen phones in turn. The binding
 * runs as a proxy task, whose list opens next.
 */
class ProxyBindActivity : BaseTitleActivity() {
    private val binding by lazy { DeviceActivityProxyBindBinding.inflate(layoutInflater) }
    private val factory by lazy { DeviceViewModelFactory(this) }
    private val proxyViewModel by lazy { ViewModelProvider(this, factory)[ProxyIpViewModel::class.java] }
    private val insViewModel by lazy { ViewModelProvider(this, factory)[ProxyInsSelectViewModel::class.java] }
    /**
     * 0 means no phone was passed, and selects the multi-phone mode in every branch below.
     */
    private val instanceId by lazy { intent.getLongExtra("instance_id", 0) }
    @Suppress("UNCHECKED_CAST")
    private val proxyList by lazy { intent.getSerializableExtra("proxy_ip_list") as? List<ProxyIpBean> ?: emptyList() }
    /**
     * Row i of the list is proxies[i] in single mode, and instances[i] in multi mode.
     */
    private var proxies = listOf<ProxyIpBean>()
    private var instances = listOf<InstanceBean>()

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.device_proxy_bind)
        binding.lvList.choiceMode = if (instanceId != 0L) AbsListView.CHOICE_MODE_SINGLE else AbsListView.CHOICE_MODE_MULTIPLE
        binding.lvList.setOnItemClickListener { _, _, position, _ -> onItemClick(position) }
        binding.tvSubmit.setOnFilterFastClickListener { submit() }
        proxyViewModel.proxyListLiveData.observe(this, EventObserver { page ->
            proxies = page.list.orEmpty()
            // A proxy with an empty name is shown as host:port.
            show(proxies.map { it.proxyName.ifEmpty { "${it.host}:${it.port}" } })
        })
        proxyViewModel.proxyListErrorLiveData.observe(this, EventObserver { loadFail(null, it) })
        insViewModel.allInstancesLiveData.observe(this, EventObserver { map ->
            instances = map[0L].orEmpty()
            show(instances.map { it.instanceName })
        })
        proxyViewModel.bindSuccessLiveData.observe(this, EventObserver {
            ToastHelper.show(getString(R.string.device_proxy_bind_success))
            GlobalData.needRefreshDevice = true
            GlobalData.needRefreshProxy = true
            GlobalJumpUtil.launchProxyTaskList(this)
            finish()
        })
        proxyViewModel.errorLiveData.observe(this, EventObserver { ToastHelper.show(it) })
        // The proxy view model's loading flag starts and ends the base loading state.
        proxyViewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
        load()
        updateCount()
    }

    override fun clickRefresh() = load()

    private fun load() {
        // Up to MAX_BIND proxies are requested in a single page.
        if (instanceId != 0L) proxyViewModel.loadProxyList(ProxyReqBean(pageSize = MAX_BIND))
        else insViewModel.loadAllInstances(listOf(ProxyIpBean()), InstanceReqBean())
    }

    private fun show(names: List<String>) {
        loadSuccess()
        binding.lvList.adapter = ArrayAdapter(this, if (instanceId != 0L) android.R.layout.simple_list_item_single_choice
            else android.R.layout.simple_list_item_multiple_choice, names)
    }

    /** A phone beyond the 200th is not taken. */
    private fun onItemClick(position: Int) {
        // The tapped row is already toggled when this runs, so the count includes it. With 200
        // checked, a 201st tap gives 201 > 200 and that row is unchecked again.
        if (binding.lvList.checkedItemCount > MAX_BIND) {
            binding.lvList.setItemChecked(position, false)
            ToastHelper.show(getString(com.talbera.basic.R.string.basic_select_at_most, MAX_BIND))
        }
        updateCount()
    }

    private fun updateCount() {
        // Single mode shows a pick-a-proxy prompt. Multi mode shows the checked count and the
        // proxyList size joined by " · ".
        binding.tvSelectCount.text = if (instanceId != 0L) getString(R.string.device_proxy_bind_pick_proxy) else
            getString(com.talbera.basic.R.string.basic_selected_device_count, binding.lvList.checkedItemCount) + " · " +
                getString(R.string.device_proxy_bind_proxies, proxyList.size)
    }

    private fun submit() {
        val checked = binding.lvList.checkedItemPositions
        // Every row is tested, which yields the checked positions in ascending order.
        val picked = (0 until binding.lvList.count).filter { checked[it] }
        // Nothing is sent when no row is checked.
        if (picked.isEmpty()) return
        // Single mode binds the one checked proxy to this phone. Multi mode sends all proxy ids
        // and all checked phone ids as comma-joined strings, for example proxies "7,9" with phones
        // "11,12".
        if (instanceId != 0L) proxyViewModel.bindProxy("${proxies[picked[0]].proxyIpId}", "$instanceId")
        else proxyViewModel.bindProxy(proxyList.joinToString(",") { "${it.proxyIpId}" }, picked.joinToString(",") { "${instances[it].instanceId}" })
    }

    private companion object {
        const val MAX_BIND = 200
    }
}
