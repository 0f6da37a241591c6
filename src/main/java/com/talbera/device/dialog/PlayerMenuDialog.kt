/*
 * Shows a player control menu as a dialog. It inflates one of three layouts based on the rotation
 * angle and display mode, fills it from the host's current instance, then rotates it and places it
 * in the binding's content frame. onViewCreated runs the whole setup: it picks the layout,
 * inflates it into contentView, lets bindInstance and initContentView wire the views, and calls
 * updateContentLayout to attach the result. Most actions call a PlayerSessionHost method and then
 * dismiss, and every dismissal ends in onDismiss, which hides the host controller and runs the
 * callback. setFpsText and setSignalInfo take effect only once contentView has been inflated.
 */
package com.talbera.device.dialog

import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.talbera.basic.SingletonHolder
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.ControlMenuClarityItem
import com.talbera.device.adapter.ControlMenuFunctionItem
import com.talbera.device.bean.ControlMenuFunctionBean
import com.talbera.device.bean.SideMenuType
import com.talbera.device.databinding.DevicePlayFloatMenuDxvaHorizontalBinding
import com.talbera.device.listener.PlayerSessionHost
import com.talbera.libutil.commonutil.AbstractNetworkHelper
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.sys.DisplayUtil
import com.sdk.cphone.coresdk.enums.ScanCode

/**
 * controllable gates the navigation keys, upload, reboot and the list items. screenOrientation is
 * an angle in degrees, and only exactly 90 or 270 counts as landscape. showModel picks the first
 * vertical layout and hides the navigation block.
 */
class PlayerMenuDialog(
    private val host: PlayerSessionHost,
    private val controllable: Boolean,
    private val clearList: List<Int>,
    private val functionList: List<ControlMenuFunctionBean>,
    private var screenOrientation: Float,
    private var showModel: Boolean,
    private val onDismiss: () -> Unit
) : BaseDialog2<DevicePlayFloatMenuDxvaHorizontalBinding>() {

    /**
     * Stays null until onViewCreated, so setFpsText and setSignalInfo called earlier do nothing.
     */
    private var contentView: View? = null

    override fun onStart() {
        super.onStart()
        dialog?.let { dialog ->
            dialog.setCanceledOnTouchOutside(false)
            dialog.window?.let { window ->
                val screenWidth = resources.displayMetrics.widthPixels
                // For example, a 1080-pixel-wide screen gives a dialog 918 pixels wide, with
                // height following the content.
                val dialogWidth = (screenWidth * 0.85).toInt()
                window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutId = getLayoutResId()
        // Inflated without a parent, so its layout params are assigned later in
        // updateContentLayout before it is added to flContent.
        contentView = LayoutInflater.from(context).inflate(layoutId, null)
        val currentInstance = host.currentInsBean
        // With no current instance nothing is bound, but the content is still attached; it just
        // has no listeners or data.
        if (currentInstance != null) {
            bindInstance(currentInstance)
        }
        updateContentLayout()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for every dismissal, including the dismiss() calls in the click handlers, so the
        // controller is always hidden before the caller's callback.
        host.hideController()
        onDismiss.invoke()
    }

    private fun getLayoutResId(): Int {
        return when {
            // Exact float comparison: 180f or 45f fall through to the showModel choice between the
            // two vertical layouts.
            screenOrientation == 90f || screenOrientation == 270f -> {
                R.layout.device_dialog_player_menu_horizontal
            }
            showModel -> {
                R.layout.device_dialog_player_menu_vertical
            }
            else -> {
                R.layout.device_dialog_player_menu_vertical_2
            }
        }
    }

    private fun updateContentLayout() {
        val view = contentView ?: return
        val screenHeight = DisplayUtil.getScreenHeight(SingletonHolder.APPLICATION)
        // In landscape the width is set to the screen height, so the rotated view spans the
        // screen's long side; otherwise the height is. Rotation is applied in both branches, so
        // 180 shows the view upside down.
        val layoutParams = when (screenOrientation) {
            270f, 90f -> {
                view.rotation = screenOrientation
                LinearLayout.LayoutParams(screenHeight, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            else -> {
                view.rotation = screenOrientation
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, screenHeight)
            }
        }
        view.layoutParams = layoutParams
        // Clearing first keeps flContent holding only this one content view.
        binding.flContent.removeAllViews()
        binding.flContent.addView(view)
    }

    private fun bindInstance(instanceBean: InstanceBean) {
        initContentView(instanceBean)

        binding.btnBack.rotation = screenOrientation
        binding.btnHome.rotation = screenOrientation
        binding.btnRecent.rotation = screenOrientation

        // The three navigation buttons share one enabled state taken from controllable.
        setNavButtonEnabled(binding.btnBack, controllable)
        setNavButtonEnabled(binding.btnHome, controllable)
        setNavButtonEnabled(binding.btnRecent, controllable)

        // Each handler re-checks controllable, sends its scan code to the remote device through
        // the host, and closes the menu.
        binding.btnBack.setOnFilterFastClickListener { 
            if (!controllable) return@setOnFilterFastClickListener
            host.sendKeyEvent(ScanCode.BACK)
            dismiss()
        }

        binding.btnHome.setOnFilterFastClickListener { 
            if (!controllable) return@setOnFilterFastClickListener
            host.sendKeyEvent(ScanCode.HOME)
            dismiss()
        }

        binding.btnRecent.setOnFilterFastClickListener { 
            if (!controllable) return@setOnFilterFastClickListener
            host.sendKeyEvent(ScanCode.RECENT)
            dismiss()
        }
    }

    /**
     * Sets the view's own enabled flag; descendants are only recoloured, and only when the view is
     * a group.
     */
    private fun setViewEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            setChildrenEnabled(view, enabled)
        }
    }

    /**
     * A disabled button gets a gray tint and half alpha; enabling clears the tint and restores
     * full opacity.
     */
    private fun setNavButtonEnabled(button: AppCompatImageView, enabled: Boolean) {
        button.isEnabled = enabled
        if (enabled) {
            button.clearColorFilter()
            button.alpha = 1.0f
        } else {
            val grayColor = resources.getColor(com.talbera.basic.R.color.basic_color_999999)
            button.setColorFilter(grayColor)
            button.alpha = 0.5f
        }
    }

    /**
     * Walks the tree recursively: image views get a tint, text views a text colour, and nested
     * groups are descended into. Other view types are left untouched. Only colours change; the
     * children's own enabled flags are not set here.
     */
    private fun setChildrenEnabled(viewGroup: ViewGroup, enabled: Boolean) {
        val disabledColor = resources.getColor(com.talbera.basic.R.color.basic_color_999999)
        val enabledColor = resources.getColor(com.talbera.bizlibrary.R.color.base_white)

        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is AppCompatImageView) {
                child.setColorFilter(if (enabled) enabledColor else disabledColor)
            } else if (child is AppCompatTextView) {
                child.setTextColor(if (enabled) enabledColor else disabledColor)
            } else if (child is ViewGroup) {
                setChildrenEnabled(child, enabled)
            }
        }
    }

    private fun initContentView(instanceBean: InstanceBean) {
        // This value, 12sp in landscape and 14sp otherwise, is captured by the menu list's item
        // decoration below.
        var textSize = 14f
        if (screenOrientation == 90f || screenOrientation == 270f) {
            textSize = 12f
        }
        // Returns before any wiring if the content view was never inflated.
        val content = contentView ?: return

        content.findViewById<View>(R.id.rl_dialog_container).setOnFilterFastClickListener {
            Clog.d("dialogBug", "TODO点击周边关闭?")
            dismiss()
        }

        content.findViewById<View>(R.id.layout_instance_bar).setOnFilterFastClickListener {
            Clog.d("dialogBug", "点击云手机信息栏")
            host.clickSwitchInstance()
            dismiss()
        }

        content.findViewById<AppCompatTextView>(R.id.tv_instance_name).text = instanceBean.instanceName
        content.findViewById<AppCompatImageView>(R.id.iv_ins_icon).apply {
            Glide.with(requireContext())
                .load(instanceBean.spuIcon)
                .into(this)
        }

        content.findViewById<AppCompatTextView>(R.id.fps_text).apply {
            visibility = if (host.isShowFps) View.VISIBLE else View.GONE
            // Fills the text with 50 until setFpsText is called with a live value.
            setFpsText("50")
        }

        content.findViewById<AppCompatImageView>(R.id.iv_sharing_status).apply {
            // Status 1 and 2 each show their own icon; any other value hides the indicator.
            when (instanceBean.insShareStatus) {
                1 -> {
                    visibility = View.VISIBLE
                    setImageResource(com.talbera.basic.R.mipmap.basic_ic_sharing)
                }
                2 -> {
                    visibility = View.VISIBLE
                    setImageResource(com.talbera.basic.R.mipmap.basic_ic_sharing_be)
                }
                else -> {
                    visibility = View.GONE
                }
            }
        }

        content.findViewById<RecyclerView>(R.id.rv_list_definition).apply {
            // The adapter works on a copy of clearList. Picking a level toggles clarity on the
            // host, redraws the rows and closes the menu. The highlighted row is read from the
            // host's clarityModel each time.
            adapter = object : BaseRvAdapter2<Int>(clearList.toMutableList()) {
                override fun onCreateItem(viewType: Int): AdapterItem2<Int> {
                    return ControlMenuClarityItem(controllable, object :
                        ControlMenuClarityItem.ItemCallback {
                        override fun onLevelSelected(level: Int) {
                            host.clarityToggle(level)
                            notifyDataSetChanged()
                            dismiss()
                        }

                        override fun getSelectedLevel(): Int {
                            return getSessionHost().clarityModel
                        }
                    })
                }

            }
        }

        content.findViewById<View>(R.id.toggle_model).setOnFilterFastClickListener {
            host.changShowModelVariant()
            dismiss()
        }

        // The safe call lets layouts without this block skip it. With showModel the block is
        // hidden, but its listener is still set.
        content.findViewById<View>(R.id.ll_navigation)?.apply {
            if (showModel) {
                visibility = View.GONE
            }
            updateNavigationBackground(this, host.isShowNavigationToolbar)
            setOnFilterFastClickListener {
                Clog.d("dialogBug", "点击导航按钮")
                host.showNavigationToolbar()
                // Re-reads the host flag after toggling, so the background follows the host's new
                // state rather than a local guess.
                updateNavigationBackground(this, host.isShowNavigationToolbar)
                dismiss()
            }
        }

        // The non-null assertion requires every layout to contain this view, and the same holds
        // for reboot.
        content.findViewById<View>(R.id.upload)!!.let { view ->
            setViewEnabled(view, controllable)
            view.setOnFilterFastClickListener {
                if (!controllable) return@setOnFilterFastClickListener
                // Builds a one-element list with the current instance marked selected and stores a
                // deep copy globally for the upload screen. The !! throws if the host no longer
                // has an instance.
                val selectList = mutableListOf<InstanceBean>()
                host.currentInsBean?.select = true
                selectList.add(host.currentInsBean!!)
                GlobalData.selectInstanceList = DeepCopyUtils.deepCopyList(selectList)
                GlobalJumpUtil.launchUpload(host.asFragmentActivity())
                dismiss()
            }
        }

        content.findViewById<View>(R.id.reboot)!!.let { view ->
            setViewEnabled(view, controllable)
            view.setOnFilterFastClickListener {
                if (!controllable) return@setOnFilterFastClickListener
                host.rebootDevice()
                dismiss()
            }
        }

        // Exit is not gated by controllable, so it works even in view-only sessions.
        content.findViewById<View>(R.id.exit_cphone).setOnFilterFastClickListener {
            host.quitPlay()
            dismiss()
        }

        content.findViewById<RecyclerView>(R.id.menu_list).apply {
            adapter = object : BaseRvAdapter2<ControlMenuFunctionBean>(functionList.toMutableList()) {
                override fun onCreateItem(viewType: Int): AdapterItem2<ControlMenuFunctionBean> {
                    // Each created item receives the host's current instance at creation time.
                    // Selecting an item only forwards its type; closing is left to the item
                    // through the dismiss callback.
                    return ControlMenuFunctionItem(controllable, getSessionHost().currentInsBean, object : ControlMenuFunctionItem.ItemCallback {
                        override fun onItemSelected(type: SideMenuType)  {
                            getSessionHost().getMenuFunctionCallBack(type)
                        }

                        override fun dismiss() {
                            this@PlayerMenuDialog.dismiss()
                        }
                    })
                }

            }

            // Items run side by side, which the width split in the decoration below depends on.
            layoutManager = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            // Spreads the menu items over the list width and applies the orientation-dependent text size
            val itemDecoration = object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // For example, a 900-pixel-wide list with 5 items gives each item 180 pixels;
                    // with no adapter or no items the width is left alone.
                    val itemCount = this@apply.adapter?.itemCount ?: 0
                    if (itemCount > 0) {
                        view.layoutParams.width = this@apply.width / itemCount
                    }
                    (view as? ViewGroup)?.let { group ->
                        for (i in 0 until group.childCount) {
                            (group.getChildAt(i) as? TextView)?.textSize = textSize
                        }
                    }
                }
            }
            addItemDecoration(itemDecoration)
        }
    }

    /**
     * Formats the device_fps string with the given value; it does nothing before contentView
     * exists.
     */
    fun setFpsText(fps: String) {
        contentView?.let { view ->
            val fpsText = view.findViewById<TextView>(R.id.fps_text)
            val resource = view.resources
            fpsText.text = String.format(resource.getString(R.string.device_fps), fps)
        }
    }

    /**
     * 设置网络信号状态
     * @param color 网络质量和颜色
     * @param networkSpeed 网络速度
     * @param lineTitle 线路标题
     */
    fun setSignalInfo(@ColorRes color: Int, networkSpeed: Int, lineTitle: String) {
        contentView?.let { view ->
            val context = view.context
            val signalImg = view.findViewById<AppCompatImageView>(R.id.signal_img)
            // The icon shows Wi-Fi when connected by Wi-Fi, and a phone signal for any other
            // connection.
            val resource = if (AbstractNetworkHelper.isWifi(context)) {
                R.drawable.device_icon_wf_signal
            } else {
                R.drawable.device_icon_phone_signal
            }
            signalImg.setImageResource(resource)
            // Icon and text share the quality colour. For example, a line title of "HK" and a
            // speed of 42 give the text "HK 42ms".
            signalImg.setColorFilter(view.resources.getColor(color))
            view.findViewById<AppCompatTextView>(R.id.signal_text).apply {
                setTextColor(resources.getColor(color))
                text = "$lineTitle $networkSpeed" + "ms" //50ms
            }
        }
    }

    /**
     * The selected block background marks the navigation toolbar as currently shown.
     */
    private fun updateNavigationBackground(view: View, isShow: Boolean) {
        val resource = if (isShow) {
            R.drawable.device_bg_player_control_block_select
        } else {
            R.drawable.device_bg_player_control_block
        }
        view.setBackgroundResource(resource)
    }

    /**
     * Lets the anonymous adapter callbacks reach the host from inside their own object scope.
     */
    fun getSessionHost(): PlayerSessionHost {
        return this.host
    }
}
