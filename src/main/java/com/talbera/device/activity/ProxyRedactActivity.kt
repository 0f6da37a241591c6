/*
 * Adds a new proxy entry or edits an existing one, depending on whether the "proxy_ip_bean" extra
 * is present. The protocol options come from GlobalData.configProtocolList, and the user picks one
 * in a popup. Host, port and protocol are checked before the form goes to ProxyFunctionViewModel
 * through addProxy or editProxy. The view model's LiveData results then show toasts, set
 * GlobalData.needRefreshProxy and close the screen. A separate path tests the connection through
 * ProxyCheckHelper and shows the result in a status bar, with a spinning icon while the test runs.
 */
package com.talbera.device.activity

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.R
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.bean.PopupItemBean
import com.talbera.basic.bean.ProxyCheckStatus
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.helper.StringHelper
import com.talbera.basic.widget.FilterPopupWindow
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.databinding.DeviceActivityProxyRedactBinding
import com.talbera.device.utils.ProxyCheckHelper
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.ProxyFunctionViewModel
import com.talbera.libutil.uiutil.widget.ToastHelper

class ProxyRedactActivity : BaseTitleActivity() {

    /**
     * Inflated in onCreate before super.onCreate, so that getContentLayout can return its root
     * whenever the base class asks for it.
     */
    private lateinit var binding: DeviceActivityProxyRedactBinding
    /**
     * Null means add mode. A non-null value means edit mode and supplies the proxyIpId that
     * editProxy needs.
     */
    private var proxyIp: ProxyIpBean? = null
    /**
     * Created lazily on the first getViewModel call, which happens in observeViewModel during
     * onCreate.
     */
    private val proxyViewModel by lazy { createViewModel() }

    /** 协议弹窗 */
    private var protocolPopup: FilterPopupWindow? = null

    /** 已选协议配置 */
    private var selectedProtocol: ConfigBean? = null

    /**
     * Holds the status last passed to setCheckStatus; the UI itself is driven by
     * updateCheckStatusUI.
     */
    private var checkStatus = ProxyCheckStatus.NONE
    /**
     * Kept so that the next status change and onDestroy can cancel the infinitely repeating
     * rotation.
     */
    private var checkAnimator: ObjectAnimator? = null

    override fun getContentLayout(): View {
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, because getContentLayout reads binding.root.
        binding = DeviceActivityProxyRedactBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        // A missing extra yields null, which selects add mode. An extra of some other type would
        // throw a ClassCastException on this cast.
        proxyIp = intent.getSerializableExtra("proxy_ip_bean") as ProxyIpBean?
        if (proxyIp == null) {
            setTitleBar(com.talbera.device.R.string.device_proxy_add)
            initProtocol(null)
        } else {
            setTitleBar(com.talbera.device.R.string.device_proxy_redact)
            // If the bean's protocol label is not in the config list, the label is still shown,
            // but selectedProtocol falls back to the first configured item.
            initProtocol(proxyIp?.protocol)
            proxyIp?.let { fillForm(it) }
        }
        bindEvents()
        observeViewModel()
    }

    private fun bindEvents() {
        binding.apply {
            // 限制输入框不能输入中文字符
            StringHelper.appendNoChineseFilter(etHost)
            StringHelper.appendNoChineseFilter(etUsername)
            StringHelper.appendNoChineseFilter(etPassword)

            // 协议
            tvProtocol.setOnFilterFastClickListener { showProtocolPopup() }

            // 检测连接
            llDetect.setOnFilterFastClickListener { checkProxyConnection() }

            // 端口失焦校验
            etPort.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) validatePort()
            }

            // 保存
            tvSave.setOnFilterFastClickListener {
                // The focus-loss check only runs when the port field loses focus, so Save checks
                // the port again and does not submit an invalid one.
                if (validatePort()) submitProxy()
            }

        }
    }

    /** 初始化协议显示，根据配置列表设置默认选中值 */
    private fun initProtocol(defaultProtocolLabel: String?) {
        val protocols = GlobalData.configProtocolList
        // The dropdown arrow only appears when there are at least two protocols to choose from,
        // matching the guards in showProtocolPopup.
        val showArrow = protocols.size > 1
        binding.ivProtocolArrow.visibility = if (showArrow) View.VISIBLE else View.GONE

        // 根据传入的 label 定位选中，找不到则回退到第一项
        val selected = when {
            // With label "X" and no config entry labelled "X", the selection becomes the first
            // protocol. With an empty list, the selection is null.
            defaultProtocolLabel.isNullOrBlank() -> protocols.firstOrNull()
            else -> findProtocolByLabel(defaultProtocolLabel) ?: protocols.firstOrNull()
        }
        // 有传入的 label 时直接展示该 label
        binding.tvProtocol.text = if (!defaultProtocolLabel.isNullOrBlank()) {
            // The given label is shown even when it matched nothing, and submitProxy and
            // checkProxyConnection send this text rather than selectedProtocol.
            defaultProtocolLabel
        } else {
            protocols.firstOrNull()?.label ?: ""
        }
        selectedProtocol = selected
    }

    /** 根据展示文本（label）找到协议配置 */
    private fun findProtocolByLabel(label: String): ConfigBean? {
        // When labels are duplicated, the first matching entry wins. The result is null when no
        // entry matches.
        return GlobalData.configProtocolList.firstOrNull { it.label == label }
    }

    private fun observeViewModel() {
        val vm = getViewModel()

        vm.loadingLiveData.observe(this, EventObserver { isLoading ->
            if (isLoading) {
                startLoad()
            } else {
                endLoad()
            }
        })

        vm.addProxyResultLiveData.observe(this, EventObserver { result ->
            val successCount = result.successList.size
            val failCount = result.failList.size

            // Any success counts as a success for the whole batch. For example, 1 success and 2
            // failures gives the success toast and closes the screen, and the failures are not
            // shown.
            if (successCount > 0) {
                ToastHelper.show(resources.getString(R.string.basic_added_success))
                GlobalData.needRefreshProxy = true
                finish()
            } else if (failCount > 0) {
                // 全部失败时，展示第一条失败原因
                val reason = result.failList[0].failReason
                ToastHelper.show(reason)
            }
        })

        vm.errorMessageLiveData.observe(this, EventObserver { message ->
            ToastHelper.show(message)
        })

        vm.toastMessageLiveData.observe(this, EventObserver { message ->
            ToastHelper.show(message)
        })

        vm.editProxyResultLiveData.observe(this, EventObserver {
            ToastHelper.show(resources.getString(R.string.basic_edit_success))
            // Same refresh flag and finish as the add path, set before closing so that whichever
            // screen reads the flag can reload.
            GlobalData.needRefreshProxy = true
            finish()
        })
    }

    /** 提交代理信息（新增 or 编辑） */
    private fun submitProxy() {
        // 协议取选择框中展示的文本
        val protocol = binding.tvProtocol.text.toString().trim()
        val host = binding.etHost.text.toString().trim()
        val port = binding.etPort.text.toString().trim()
        // For add, optional fields left blank or containing only spaces are passed as null.
        val proxyName = binding.etName.text.toString().trim().takeIf { it.isNotEmpty() }
        val userName = binding.etUsername.text.toString().trim().takeIf { it.isNotEmpty() }
        val password = binding.etPassword.text.toString().trim().takeIf { it.isNotEmpty() }

        // The checks run in the order host, port, protocol; the first empty one shows its hint and
        // stops the submit.
        if (host.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_ip_hint))
            return
        }
        if (port.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_port_hint))
            return
        }
        if (protocol.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_protocol_empty))
            return
        }

        // The mode is decided only by whether onCreate received a bean.
        if (proxyIp == null) {
            // 新增代理
            getViewModel().addProxy(
                protocol = protocol,
                host = host,
                port = port,
                proxyName = proxyName,
                userName = userName,
                password = password
            )
        } else {
            // 编辑代理，未输入的字段以空字符串提交
            getViewModel().editProxy(
                proxyIpId = proxyIp!!.proxyIpId,
                host = host,
                port = port,
                proxyName = proxyName ?: "",
                user = userName ?: "",
                password = password ?: "",
                protocol = protocol
            )
        }
    }

    private fun getViewModel(): ProxyFunctionViewModel {
        return proxyViewModel
    }

    private fun createViewModel(): ProxyFunctionViewModel {
        // DeviceViewModelFactory is given this activity. The lazy proxyViewModel creates the instance
        // on first use.
        return ViewModelProvider(this, DeviceViewModelFactory(this)).get(ProxyFunctionViewModel::class.java)
    }

    /** 显示协议选择弹窗（仅一个协议时不弹窗，箭头本身也已隐藏） */
    private fun showProtocolPopup() {
        val protocols = GlobalData.configProtocolList
        // No popup is shown for an empty list or a single protocol, and no second one is opened
        // while one is already showing.
        if (protocols.isEmpty()) {
            return
        }
        if (protocols.size <= 1) {
            // 只有一个协议，直接锁定，无需弹窗
            return
        }
        if (protocolPopup?.isShowing == true) return

        // A new FilterPopupWindow is built on every open. The pre-checked item is the current
        // selection's value, or an empty string when nothing is selected.
        protocolPopup = FilterPopupWindow(
            activity = this,
            anchor = binding.tvProtocol,
            width = 120,
            checkedItemId = selectedProtocol?.value ?: "",
            onPopupDismiss = {
                binding.ivProtocolArrow.rotation = 0f
            },
            onItemClick = { bean ->
                selectedProtocol = findProtocolByLabel(bean.itemName ?: "")
                binding.tvProtocol.text = bean.itemName
            }
        )
        protocolPopup?.show(buildPopupItems())
        // The arrow stays flipped while the popup is open, and onPopupDismiss resets it to 0.
        binding.ivProtocolArrow.rotation = 180f
    }

    /** 构造 FilterPopupWindow 所需的 PopupItemBean 列表 */
    private fun buildPopupItems(): List<PopupItemBean> {
        // Each config entry maps to a popup item whose id is the entry's value and whose name is
        // its label, the same label that findProtocolByLabel later matches.
        return GlobalData.configProtocolList.map { cfg ->
            PopupItemBean(itemId = cfg.value, itemName = cfg.label)
        }
    }

    /** 检测代理连接 */
    private fun checkProxyConnection() {
        val host = binding.etHost.text.toString().trim()
        val port = binding.etPort.text.toString().trim()
        // Host, port and protocol are required in the same order as in submitProxy, and the same
        // hint toast is shown for the first one that is empty.
        val protocol = binding.tvProtocol.text.toString().trim()

        // 检查必填字段
        if (host.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_ip_hint))
            return
        }
        if (port.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_port_hint))
            return
        }
        if (protocol.isEmpty()) {
            ToastHelper.show(resources.getString(com.talbera.device.R.string.device_proxy_protocol_empty))
            return
        }

        // 设置检测中状态
        setCheckStatus(ProxyCheckStatus.CHECKING)
        // 调用代理检测工具类
        val username = binding.etUsername.text.toString().trim().takeIf { it.isNotEmpty() }
        val password = binding.etPassword.text.toString().trim().takeIf { it.isNotEmpty() }
        ProxyCheckHelper.checkProxyByInfo(
            ip = host,
            port = port,
            username = username,
            password = password,
            protocol = protocol,
            callback = object : ProxyCheckHelper.SingleCheckCallback {
                override fun onCheckResult(result: ProxyCheckHelper.CheckResult) {
                    // A connected result with invalid auth is neither NORMAL nor a timeout. For
                    // example, isConnected=true, isAuthValid=false, isTimeout=false gives
                    // ABNORMAL.
                    when {
                        result.isConnected && result.isAuthValid -> {
                            setCheckStatus(ProxyCheckStatus.NORMAL)
                        }

                        // A timeout is only reported when the first condition failed, so a result
                        // that is connected, has valid auth and is also flagged as timed out still
                        // shows NORMAL.
                        result.isTimeout -> {
                            setCheckStatus(ProxyCheckStatus.TIMEOUT)
                        }

                        else -> {
                            setCheckStatus(ProxyCheckStatus.ABNORMAL)
                        }
                    }
                }
            }
        )
    }

    /** 设置检测状态并更新UI */
    private fun setCheckStatus(status: ProxyCheckStatus) {
        checkStatus = status
        updateCheckStatusUI(status)
    }

    private fun updateCheckStatusUI(status: ProxyCheckStatus) {
        // 取消之前的动画
        checkAnimator?.cancel()
        binding.ivCheckStatus.rotation = 0f

        when (status) {
            ProxyCheckStatus.NONE -> {
                binding.rlCheckStatusBar.visibility = View.GONE
            }

            ProxyCheckStatus.CHECKING -> {
                binding.rlCheckStatusBar.visibility = View.VISIBLE
                binding.rlCheckStatusBar.setBackgroundResource(com.talbera.bizlibrary.R.color.base_translucent)
                binding.ivCheckStatus.setImageResource(R.mipmap.basic_ic_loading)
                binding.tvCheckStatus.text = getString(R.string.basic_checking)
                binding.tvCheckStatus.setTextColor(
                    ContextCompat.getColor(this, com.talbera.bizlibrary.R.color.base_color_999999)
                )
                // 启动旋转动画
                checkAnimator = ObjectAnimator.ofFloat(binding.ivCheckStatus, "rotation", 0f, 360f).apply {
                    duration = 800
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }

            ProxyCheckStatus.NORMAL -> {
                binding.rlCheckStatusBar.visibility = View.VISIBLE
                binding.rlCheckStatusBar.setBackgroundResource(R.color.basic_color_EBF9F2)
                binding.ivCheckStatus.setImageResource(R.mipmap.basic_ic_connect_succeed)
                binding.tvCheckStatus.text = getString(R.string.basic_connect_normal)
                binding.tvCheckStatus.setTextColor(ContextCompat.getColor(this, R.color.basic_color_3FC281))
            }

            ProxyCheckStatus.ABNORMAL -> {
                binding.rlCheckStatusBar.visibility = View.VISIBLE
                binding.rlCheckStatusBar.setBackgroundResource(R.color.basic_color_FFE4E2)
                binding.ivCheckStatus.setImageResource(R.mipmap.basic_ic_connect_fail)
                binding.tvCheckStatus.text = getString(R.string.basic_connect_fail)
                binding.tvCheckStatus.setTextColor(ContextCompat.getColor(this, R.color.basic_warn_color))
            }

            ProxyCheckStatus.TIMEOUT -> {
                binding.rlCheckStatusBar.visibility = View.VISIBLE
                binding.rlCheckStatusBar.setBackgroundResource(R.color.basic_color_FFF3E1)
                binding.ivCheckStatus.setImageResource(R.mipmap.basic_ic_connect_timeout)
                binding.tvCheckStatus.text = getString(R.string.basic_connect_timeout)
                binding.tvCheckStatus.setTextColor(ContextCompat.getColor(this, R.color.basic_color_ee910c))
            }
        }
    }

    override fun onDestroy() {
        // Stops any check still running and the infinite spinner once the activity is destroyed.
        super.onDestroy()
        // 取消检测
        ProxyCheckHelper.cancelCheck()
        // 取消动画
        checkAnimator?.cancel()
    }

    /** 回填编辑数据到输入框 */
    private fun fillForm(bean: ProxyIpBean) {
        // Fills every text field from the bean. The protocol is not set here; it is handled by
        // initProtocol.
        binding.etName.setText(bean.proxyName)
        binding.etHost.setText(bean.host)
        binding.etPort.setText(bean.port)
        binding.etUsername.setText(bean.userName)
        binding.etPassword.setText(bean.password)
    }

    /**
     * 验证端口输入
     * @return true 端口有效，false 端口无效（显示错误提示）
     */
    private fun validatePort(): Boolean {
        // Surrounding spaces are ignored, so " 8080 " is accepted.
        val port = binding.etPort.text.toString().trim()
        return if (port.isEmpty()) {
            binding.tvPortErrorTip.visibility = View.VISIBLE
            false
        } else {
            val portNum = port.toIntOrNull()
            // For example, "0", "65536" and "80a" all show the error tip and return false, while
            // "8080" hides the tip and returns true.
            if (portNum == null || portNum !in 1..65535) {
                binding.tvPortErrorTip.visibility = View.VISIBLE
                false
            } else {
                binding.tvPortErrorTip.visibility = View.GONE
                true
            }
        }
    }

}
