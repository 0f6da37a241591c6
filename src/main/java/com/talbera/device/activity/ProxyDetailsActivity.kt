/*
 * Shows one proxy IP's details, lets the user test its connectivity, and unbinds it from a
 * cloud-phone instance. onCreate reads the instance id, wires the clicks and observers, then asks
 * ProxyIpViewModel for the proxy. Each result arrives through an EventObserver and updates the
 * screen. showProxyInfo keeps the loaded bean in proxyBean, which checkProxy needs before it can
 * run. updateCheckStatus drives the status bar and its spinner, and onDestroy stops both the
 * pending check and the animation.
 */
package com.talbera.device.activity

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.DateUtil
import com.talbera.basic.bean.ProxyCheckStatus
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceActivityProxyInfoBinding
import com.talbera.device.utils.ProxyCheckHelper
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.ProxyIpViewModel
import com.talbera.libutil.uiutil.widget.ToastHelper

class ProxyDetailsActivity : BaseTitleActivity() {

    /**
     * Inflated in onCreate before super.onCreate, because getContentLayout hands out its root.
     */
    private lateinit var binding: DeviceActivityProxyInfoBinding
    /**
     * Lazy, so the ViewModel is first created when observeViewModel touches it during onCreate.
     */
    private val viewModel: ProxyIpViewModel by lazy { createViewModel() }

    /**
     * Comes from the "instance_id" extra. A missing extra yields 0, and that value is passed on
     * unchanged to loadProxy and unbindProxy.
     */
    private var instanceId: Long? = null
    /**
     * Set only by showProxyInfo. It stays null until the first successful load, and checkProxy
     * refuses to run while it is null.
     */
    private var proxyBean: ProxyIpBean? = null
    /**
     * The running spin animation for the check icon, if any. It is replaced on each CHECKING state
     * and cancelled on every status change and in onDestroy.
     */
    private var statusAnimator: ObjectAnimator? = null

    /**
     * Retry from the base class's failure state. It repeats the same load that onCreate starts.
     */
    override fun clickRefresh() {
        viewModel.loadProxy(instanceId ?: 0)
    }

    override fun getContentLayout(): View {
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must happen before super.onCreate so binding is already initialised if the base class
        // asks for getContentLayout during its own setup.
        binding = DeviceActivityProxyInfoBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)

        setTitleBar(R.string.device_proxy_details)

        instanceId = intent.getLongExtra("instance_id", 0)
        // Listeners and observers are registered before the first load, so its result is not
        // missed.
        bindClickListeners()
        observeViewModel()

        viewModel.loadProxy(instanceId ?: 0)
    }

    private fun createViewModel(): ProxyIpViewModel {
        return ViewModelProvider(this, DeviceViewModelFactory(this))
            .get(ProxyIpViewModel::class.java)
    }

    private fun bindClickListeners() {
        binding.apply {
            // Starts a connectivity test for the currently shown proxy. It works only after
            // showProxyInfo has stored a bean.
            llDetect.setOnFilterFastClickListener { _ ->
                checkProxy()
            }

            tvUnbind.setOnFilterFastClickListener { _ ->
                val id = instanceId
                if (id == null) {
                    ToastHelper.show(resources.getString(com.talbera.basic.R.string.basic_data_exception_cloud_phone))
                    return@setOnFilterFastClickListener
                }
                // The id is sent as a string. On success, unbindSuccessLiveData leaves this
                // screen.
                viewModel.unbindProxy(id.toString())
            }
        }
    }

    private fun observeViewModel() {
        viewModel.apply {
            proxyInfoLiveData.observe(this@ProxyDetailsActivity, EventObserver {
                // A null payload is ignored, so the screen keeps whatever it last showed.
                it ?: return@EventObserver
                showProxyInfo(it)
            })
            loadFailLiveData.observe(this@ProxyDetailsActivity, EventObserver {
                this@ProxyDetailsActivity.loadFail(tipStr = it)
            })
            unbindSuccessLiveData.observe(this@ProxyDetailsActivity, EventObserver {
                // After unbinding, the task list opens and the device list is flagged for reload.
                // This screen then closes, because its proxy no longer applies.
                GlobalJumpUtil.launchProxyTaskList(this@ProxyDetailsActivity)
                GlobalData.needRefreshDevice = true
                finish()
            })
            errorLiveData.observe(this@ProxyDetailsActivity, EventObserver {
                ToastHelper.show(it)
            })
            loadingLiveData.observe(this@ProxyDetailsActivity, EventObserver {
                if (it) {
                    this@ProxyDetailsActivity.startLoad()
                } else {
                    this@ProxyDetailsActivity.endLoad()
                }
            })
        }
    }

    /**
     * 展示代理IP信息
     */
    fun showProxyInfo(proxyIpBean: ProxyIpBean) {
        // Stored so checkProxy can read proxyIpId later.
        proxyBean = proxyIpBean
        binding.apply {
            // Source 0 is the subscribed kind, which shows validity time and region but hides
            // credentials. Any other value shows username and password instead.
            if (proxyIpBean.source == 0) {
                tvSource.text = resources.getString(com.talbera.basic.R.string.basic_subscribe)
                llValidTime.visibility = View.VISIBLE
                llRegion.visibility = View.VISIBLE
                llUsername.visibility = View.GONE
                llPassword.visibility = View.GONE
            } else {
                tvSource.text = resources.getString(com.talbera.basic.R.string.basic_type_mine)
                llValidTime.visibility = View.GONE
                llRegion.visibility = View.GONE
                llUsername.visibility = View.VISIBLE
                llPassword.visibility = View.VISIBLE
            }
            tvName.text = if (proxyIpBean.proxyName.isNullOrEmpty()) {
                resources.getString(com.talbera.basic.R.string.basic_proxy_unnamed)
            } else {
                proxyIpBean.proxyName
            }
            tvInfo.text =
                "${proxyIpBean.protocol}://${proxyIpBean.host}:${proxyIpBean.port}"
            tvUsername.text = proxyIpBean.userName
            tvPassword.text = proxyIpBean.password
            tvRegion.text = proxyIpBean.country
            tvBindCount.text = proxyIpBean.bindInstanceCount.toString()
            tvValidTime.text = DateUtil.getProbablyDate(this@ProxyDetailsActivity, proxyIpBean.leftTime)
            // The details container stays hidden until the first proxy has been shown.
            llInfoContainer.visibility = View.VISIBLE
        }
    }

    /**
     * 检测代理IP连通性
     */
    private fun checkProxy() {
        val id = proxyBean?.proxyIpId
        // Both null and 0 count as "no proxy loaded", so a tap before loading finishes only shows
        // a toast.
        if (null == id || 0L == id) {
            ToastHelper.show(resources.getString(R.string.device_proxy_data_error))
            return
        }
        // The spinner is shown before the asynchronous check starts. The callback later replaces
        // it with the final state.
        updateCheckStatus(ProxyCheckStatus.CHECKING)
        ProxyCheckHelper.checkProxyById(id, object : ProxyCheckHelper.SingleCheckCallback {
            override fun onCheckResult(result: ProxyCheckHelper.CheckResult) {
                val status = when {
                    // NORMAL needs both a connection and valid auth. Timeout is tested next, so a
                    // connected proxy with bad auth becomes TIMEOUT if the timeout flag is set,
                    // and ABNORMAL otherwise.
                    result.isConnected && result.isAuthValid -> ProxyCheckStatus.NORMAL
                    result.isTimeout -> ProxyCheckStatus.TIMEOUT
                    else -> ProxyCheckStatus.ABNORMAL
                }
                updateCheckStatus(status)
            }
        })
    }

    private fun updateCheckStatus(status: ProxyCheckStatus) {
        val statusBar = binding.rlCheckStatusBar
        val icon = binding.ivCheckStatus
        val text = binding.tvCheckStatus

        // Any previous spin is stopped and the icon is set upright, so a result icon never stays
        // tilted at the angle where the spin stopped.
        statusAnimator?.cancel()
        icon.rotation = 0f

        when (status) {
            ProxyCheckStatus.NONE -> {
                statusBar.visibility = View.GONE
            }
            ProxyCheckStatus.CHECKING -> {
                statusBar.visibility = View.VISIBLE
                statusBar.setBackgroundResource(com.talbera.bizlibrary.R.color.base_translucent)
                icon.setImageResource(com.talbera.basic.R.mipmap.basic_ic_loading)
                text.text = getString(com.talbera.basic.R.string.basic_checking)
                text.setTextColor(ContextCompat.getColor(this, com.talbera.bizlibrary.R.color.base_color_999999))
                // Turns the icon one full circle every 800 ms, linearly and endlessly, until the
                // next status change or onDestroy cancels it.
                statusAnimator = ObjectAnimator.ofFloat(icon, "rotation", 0f, 360f).apply {
                    duration = 800
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
            ProxyCheckStatus.NORMAL -> {
                statusBar.visibility = View.VISIBLE
                statusBar.setBackgroundResource(com.talbera.basic.R.color.basic_color_EBF9F2)
                icon.setImageResource(com.talbera.basic.R.mipmap.basic_ic_connect_succeed)
                text.text = getString(com.talbera.basic.R.string.basic_connect_normal)
                text.setTextColor(ContextCompat.getColor(this, com.talbera.basic.R.color.basic_color_3FC281))
            }
            ProxyCheckStatus.ABNORMAL -> {
                statusBar.visibility = View.VISIBLE
                statusBar.setBackgroundResource(com.talbera.basic.R.color.basic_color_FFE4E2)
                icon.setImageResource(com.talbera.basic.R.mipmap.basic_ic_connect_fail)
                text.text = getString(com.talbera.basic.R.string.basic_connect_fail)
                text.setTextColor(ContextCompat.getColor(this, com.talbera.basic.R.color.basic_warn_color))
            }
            ProxyCheckStatus.TIMEOUT -> {
                statusBar.visibility = View.VISIBLE
                statusBar.setBackgroundResource(com.talbera.basic.R.color.basic_color_FFF3E1)
                icon.setImageResource(com.talbera.basic.R.mipmap.basic_ic_connect_timeout)
                text.text = getString(com.talbera.basic.R.string.basic_connect_timeout)
                text.setTextColor(ContextCompat.getColor(this, com.talbera.basic.R.color.basic_color_ee910c))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Asks ProxyCheckHelper to cancel the check started in checkProxy, then stops any spinner
        // still running.
        ProxyCheckHelper.cancelCheck()
        statusAnimator?.cancel()
    }
}
