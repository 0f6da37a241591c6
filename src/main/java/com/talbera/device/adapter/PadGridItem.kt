/*
 * Renders one InstanceBean as a card in a grid of 2, 3 or 4 columns, with an overlay for offline,
 * maintenance, banned, loading or no-preview states. createBinding inflates the layout for
 * viewType and wraps it in a PadBinding subclass, so the rest of the code reaches the same views
 * whatever the column count. onSetViews sizes the card from the screen width. onUpdateViews resets
 * the card, fills labels, icons and click handlers, and calls updatePadStatus to choose the
 * overlay. setScreenshot later swaps the overlay for a bitmap, but only while the bound model's
 * instanceId matches. createBinding must run first: getRootView throws until it has, and the other
 * methods do nothing while binding is null.
 */
package com.talbera.device.adapter

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.R
import com.talbera.basic.SingletonHolder
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.ScreenshotBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.InsDataHelper
import com.talbera.basic.helper.LogWrite
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.databinding.DeviceItemPadGrid2Binding
import com.talbera.device.databinding.DeviceItemPadGrid3Binding
import com.talbera.device.databinding.DeviceItemPadGrid4Binding
import com.talbera.device.listener.ItemPadCallback
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.DpToPxUtil
import com.talbera.libutil.sys.DisplayUtil
import com.talbera.libutil.uiutil.widget.RoundImageView

/**
 * viewType is the column count: it selects the layout in createBinding and divides the usable
 * screen width in onSetViews. itemCallback decides whether a pad may be opened and receives the
 * preview and manage clicks.
 */
class PadGridItem(
    private val viewType: Int,
    private val itemCallback: ItemPadCallback
) : AdapterItem2<InstanceBean> {

    /**
     * Null until createBinding succeeds; every view-touching method goes through let on it, so
     * calls made earlier are silently skipped.
     */
    private var binding: PadBinding? = null

    /**
     * Adapter position saved by the most recent onUpdateViews call that had a non-null model.
     */
    private var position = 0

    /**
     * Last non-null model bound; setScreenshot compares its instanceId with the incoming
     * screenshot's, and updatePreview reads its marks.
     */
    var model: InstanceBean? = null
        private set

    /**
     * Shows the abnormal overlay with an icon and up to three text lines. Each text view is hidden
     * when its string is null or empty, so showFix passing (tip, null, null) shows only the tips
     * line. It never hides the overlay; onUpdateViews and setScreenshot do that.
     */
    private fun showStatus(
        @DrawableRes imgTipRes: Int,
        strTip: String?,
        strRemind: String?,
        strFunction: String?
    ) {
        this.binding?.let {
            it.abnormalLayout.visibility = View.VISIBLE
            it.tipsIcon.visibility = View.VISIBLE
            it.tipsIcon.setImageResource(imgTipRes)

            val hasTip = !TextUtils.isEmpty(strTip)
            val hasRemind = !TextUtils.isEmpty(strRemind)
            val hasFunction = !TextUtils.isEmpty(strFunction)
            it.tipsText.visibility = if (hasTip) View.VISIBLE else View.GONE
            it.tipsText.text = strTip
            it.remindText.visibility = if (hasRemind) View.VISIBLE else View.GONE
            it.remindText.text = strRemind
            it.functionText.visibility = if (hasFunction) View.VISIBLE else View.GONE
            it.functionText.text = strFunction
        }

    }

    /**
     * 不显示操作按钮
     * @param strRemind 禁用原因显示
     */
    private fun showBanned(strRemind: String?) {
        // Hides the screenshot and shows the banned title with the disable reason as the remind
        // line; no function text is passed, so that line stays hidden.
        this.binding?.let {
            it.screenshotView.visibility = View.GONE
            val tip = it.tipsIcon.context.getString(R.string.basic_banned)
            showStatus(
                com.talbera.bizlibrary.R.mipmap.base_ic_status_abnormal,
                tip,
                strRemind,
                null
            )

        }
    }

    /**
     * Hides the screenshot and shows only the maintenance title in the overlay.
     */
    private fun showFix() {
        this.binding?.let {
            it.screenshotView.visibility = View.GONE
            val tip = it.tipsIcon.context.getString(R.string.basic_fix)
            showStatus(
                com.talbera.bizlibrary.R.mipmap.base_ic_status_abnormal,
                tip, null, null
            )

        }
    }

    /**
     * Same overlay as showFix with the offline title; reading the string before hiding the
     * screenshot makes no visible difference.
     */
    private fun showOffline() {
        this.binding?.let {
            val tip = it.tipsIcon.context.getString(R.string.basic_offline)
            it.screenshotView.visibility = View.GONE
            showStatus(
                com.talbera.bizlibrary.R.mipmap.base_ic_status_abnormal,
                tip, null, null
            )
        }
    }

    /**
     * Maps filtrateState -1 to offline, -2 to maintenance and -4 to banned for every item; any
     * other value falls through to the pad's own marks. Among those, banned wins over maintained,
     * which wins over offline: a pad with disableMark 1 and offlineMark 1 shows banned. Only when
     * no mark is set does it reach showLoadingPreview.
     */
    private fun updatePadStatus(model: InstanceBean) {
        Clog.d("PadGridItem", "initPadStatus:" + model.instanceName)
        Clog.d("PadGridItem", "filtrateState:${GlobalData.filtrateState}")
        // A global filter state overrides the pad's own marks
        when {
            GlobalData.filtrateState == -1 -> {
                showOffline()
            }
            GlobalData.filtrateState == -2 -> {
                showFix()
            }
            GlobalData.filtrateState == -4 -> {
                showBanned(model.disableReason)
            }
            else -> {
                // A mark counts as set only when it equals 1; any other value is treated as not
                // set.
                val isBanned = 1 == model.disableMark
                val isMaintained = 1 == model.maintainMark
                val isOffline = 1 == model.offlineMark
                when {
                    isBanned -> {
                        showBanned(model.disableReason)
                    }
                    isMaintained -> {
                        showFix()
                    }
                    isOffline -> {
                        showOffline()
                    }
                    else -> {
                        showLoadingPreview()
                    }
                }
            }
        }
    }

    /**
     * Column counts 2, 3 and 4 map to their generated bindings, which are inflated without
     * attaching to parent. Any other viewType throws IllegalArgumentException before binding is
     * assigned, so binding stays null and getRootView will throw too.
     */
    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        val newBinding: PadBinding = when (viewType) {
            2 -> {
                val tempBinding = DeviceItemPadGrid2Binding.inflate(inflater, parent, false)
                Grid2Binding(tempBinding)
            }
            3 -> {
                val tempBinding = DeviceItemPadGrid3Binding.inflate(inflater, parent, false)
                Grid3Binding(tempBinding)
            }
            4 -> {
                val tempBinding = DeviceItemPadGrid4Binding.inflate(inflater, parent, false)
                Grid4Binding(tempBinding)
            }
            else -> {
                throw IllegalArgumentException("Unsupported grid type: $viewType")
            }
        }
        // Stored before returning so getRootView, onSetViews and onUpdateViews can reach the views
        // through the wrapper.
        binding = newBinding
        return newBinding.binding
    }

    /**
     * If none of maintainMark, offlineMark or disableMark equals 1, shows the no-preview overlay
     * and clears the screenshot. Otherwise it only hides the screenshot, leaving the overlay from
     * updatePadStatus. With no model bound it just hides the screenshot. Example: marks 0, 0, 0
     * give the no-preview notice; disableMark 1 only hides the screenshot.
     */
    fun updatePreview() {
        this.binding?.let {
            val bean = this.model
            if (null == bean) {
                it.screenshotView.visibility = View.GONE
                return
            }
            if (1 != bean.maintainMark && 1 != bean.offlineMark) {
                if (1 != bean.disableMark) {
                    showStatus(
                        R.mipmap.basic_ic_status_no_preview,
                        it.screenshotView.context.resources.getString(com.talbera.device.R.string.device_preview_not_displayed),
                        null, null
                    )
                    Clog.d(
                        "ScreenshotThread",
                        bean.instanceName + "已设置不显示预览图"
                    )
                    // Clearing the drawable means a later showLoadingPreview no longer finds a
                    // BitmapDrawable and will show its loading overlay again.
                    it.screenshotView.setImageDrawable(null)
                    return
                }
            }
            it.screenshotView.visibility = View.GONE
        }
    }

    /**
     * Common view surface over the three layouts; each subclass maps every property to the same
     * view path in its own binding. The getters read through the generated binding on each access
     * and cache nothing.
     */
    private sealed class PadBinding {
        abstract val binding: ViewBinding
        abstract val instanceIcon: AppCompatImageView
        abstract val manageButton: AppCompatImageView
        abstract val noticeCloseButton: AppCompatImageView
        abstract val proxyIcon: AppCompatImageView
        abstract val renewButton: AppCompatImageView
        abstract val sharingStatusIcon: AppCompatImageView
        abstract val tipsIcon: AppCompatImageView
        abstract val noticeExpireLayout: LinearLayout
        abstract val screenshotView: RoundImageView
        abstract val abnormalLayout: RelativeLayout
        abstract val padLayout: RelativeLayout
        abstract val rootLayout: View
        abstract val functionText: AppCompatTextView
        abstract val instanceNameText: AppCompatTextView
        abstract val leftTimeText: AppCompatTextView
        abstract val noticeMsgText: AppCompatTextView
        abstract val regionText: AppCompatTextView
        abstract val remindText: AppCompatTextView
        abstract val tipsText: AppCompatTextView
        abstract val clickView: View
    }

    /**
     * Two-column mapping, reading through the included sub-layouts iInfoBar, iStatusBar, iAbnormal
     * and iNoticeExpireBar.
     */
    private class Grid2Binding(override val binding: DeviceItemPadGrid2Binding) : PadBinding() {
        override val instanceIcon: AppCompatImageView
            get() = binding.iInfoBar.ivInstanceIcon
        override val manageButton: AppCompatImageView
            get() = binding.iInfoBar.ivManage
        override val noticeCloseButton: AppCompatImageView
            get() = binding.iNoticeExpireBar.ivNoticeClose
        override val proxyIcon: AppCompatImageView
            get() = binding.iStatusBar.ivProxy
        override val renewButton: AppCompatImageView
            get() = binding.iInfoBar.ivRenew
        override val sharingStatusIcon: AppCompatImageView
            get() = binding.iStatusBar.ivSharingStatus
        override val tipsIcon: AppCompatImageView
            get() = binding.iAbnormal.ivTips
        override val noticeExpireLayout: LinearLayout
            get() = binding.iNoticeExpireBar.llNoticeExpire
        override val screenshotView: RoundImageView
            get() = binding.rivScreenshot
        override val abnormalLayout: RelativeLayout
            get() = binding.iAbnormal.rlAbnormal
        override val padLayout: RelativeLayout
            get() = binding.rltPad
        override val rootLayout: View
            get() = binding.root
        override val functionText: AppCompatTextView
            get() = binding.iAbnormal.tvFunction
        override val instanceNameText: AppCompatTextView
            get() = binding.iInfoBar.tvInstanceName
        override val leftTimeText: AppCompatTextView
            get() = binding.iStatusBar.tvLeftTime
        override val noticeMsgText: AppCompatTextView
            get() = binding.iNoticeExpireBar.tvNoticeMsg
        override val regionText: AppCompatTextView
            get() = binding.iStatusBar.tvRegion
        override val remindText: AppCompatTextView
            get() = binding.iAbnormal.tvRemind
        override val tipsText: AppCompatTextView
            get() = binding.iAbnormal.tvTips
        override val clickView: View
            get() = binding.vClickView
    }

    /**
     * Same mapping over the three-column layout; any change to one mapping has to be repeated in
     * the other two subclasses.
     */
    private class Grid3Binding(override val binding: DeviceItemPadGrid3Binding) : PadBinding() {
        override val instanceIcon: AppCompatImageView
            get() = binding.iInfoBar.ivInstanceIcon
        override val manageButton: AppCompatImageView
            get() = binding.iInfoBar.ivManage
        override val noticeCloseButton: AppCompatImageView
            get() = binding.iNoticeExpireBar.ivNoticeClose
        override val proxyIcon: AppCompatImageView
            get() = binding.iStatusBar.ivProxy
        override val renewButton: AppCompatImageView
            get() = binding.iInfoBar.ivRenew
        override val sharingStatusIcon: AppCompatImageView
            get() = binding.iStatusBar.ivSharingStatus
        override val tipsIcon: AppCompatImageView
            get() = binding.iAbnormal.ivTips
        override val noticeExpireLayout: LinearLayout
            get() = binding.iNoticeExpireBar.llNoticeExpire
        override val screenshotView: RoundImageView
            get() = binding.rivScreenshot
        override val abnormalLayout: RelativeLayout
            get() = binding.iAbnormal.rlAbnormal
        override val padLayout: RelativeLayout
            get() = binding.rltPad
        override val rootLayout: View
            get() = binding.root
        override val functionText: AppCompatTextView
            get() = binding.iAbnormal.tvFunction
        override val instanceNameText: AppCompatTextView
            get() = binding.iInfoBar.tvInstanceName
        override val leftTimeText: AppCompatTextView
            get() = binding.iStatusBar.tvLeftTime
        override val noticeMsgText: AppCompatTextView
            get() = binding.iNoticeExpireBar.tvNoticeMsg
        override val regionText: AppCompatTextView
            get() = binding.iStatusBar.tvRegion
        override val remindText: AppCompatTextView
            get() = binding.iAbnormal.tvRemind
        override val tipsText: AppCompatTextView
            get() = binding.iAbnormal.tvTips
        override val clickView: View
            get() = binding.vClickView
    }

    /**
     * Same mapping over the four-column layout.
     */
    private class Grid4Binding(override val binding: DeviceItemPadGrid4Binding) : PadBinding() {
        override val instanceIcon: AppCompatImageView
            get() = binding.iInfoBar.ivInstanceIcon
        override val manageButton: AppCompatImageView
            get() = binding.iInfoBar.ivManage
        override val noticeCloseButton: AppCompatImageView
            get() = binding.iNoticeExpireBar.ivNoticeClose
        override val proxyIcon: AppCompatImageView
            get() = binding.iStatusBar.ivProxy
        override val renewButton: AppCompatImageView
            get() = binding.iInfoBar.ivRenew
        override val sharingStatusIcon: AppCompatImageView
            get() = binding.iStatusBar.ivSharingStatus
        override val tipsIcon: AppCompatImageView
            get() = binding.iAbnormal.ivTips
        override val noticeExpireLayout: LinearLayout
            get() = binding.iNoticeExpireBar.llNoticeExpire
        override val screenshotView: RoundImageView
            get() = binding.rivScreenshot
        override val abnormalLayout: RelativeLayout
            get() = binding.iAbnormal.rlAbnormal
        override val padLayout: RelativeLayout
            get() = binding.rltPad
        override val rootLayout: View
            get() = binding.root
        override val functionText: AppCompatTextView
            get() = binding.iAbnormal.tvFunction
        override val instanceNameText: AppCompatTextView
            get() = binding.iInfoBar.tvInstanceName
        override val leftTimeText: AppCompatTextView
            get() = binding.iStatusBar.tvLeftTime
        override val noticeMsgText: AppCompatTextView
            get() = binding.iNoticeExpireBar.tvNoticeMsg
        override val regionText: AppCompatTextView
            get() = binding.iStatusBar.tvRegion
        override val remindText: AppCompatTextView
            get() = binding.iAbnormal.tvRemind
        override val tipsText: AppCompatTextView
            get() = binding.iAbnormal.tvTips
        override val clickView: View
            get() = binding.vClickView
    }

    /**
     * Throws IllegalStateException if createBinding has not run or threw for an unsupported
     * viewType.
     */
    override fun getRootView(): View {
        return binding?.rootLayout ?: throw IllegalStateException("Binding not initialized")
    }

    /**
     * Tags the root with this item, so the item can be recovered from the view alone.
     */
    override fun initItemViews(root: View) {
        root.tag = this
    }

    /**
     * A null model returns at once, leaving the previous model, position and views untouched.
     * Otherwise it resets the screenshot and overlay first and updates the corner icons.
     * updatePadStatus then runs and may show the overlay again. Text, icon, listeners and the
     * expiry notice come last. Listeners are set again on every bind, so each one uses the current
     * model.
     */
    override fun onUpdateViews(model: InstanceBean?, position: Int) {
        if (null == model) {
            return
        }
        Clog.d("PadGridItem", "onUpdateViews：${model.instanceName}")
        this.position = position
        this.model = model

        this.binding?.let {
            // Clears what the previous bind left. Because the drawable is cleared here, the
            // showLoadingPreview reached through updatePadStatus does not return early and does
            // show the loading overlay.
            it.screenshotView.setImageDrawable(null)
            it.screenshotView.tag = null
            it.screenshotView.visibility = View.GONE
            it.abnormalLayout.visibility = View.GONE
            val region = model.region
            // Region is hidden when null, empty or exactly "CN"; a value such as "US" is shown as
            // is.
            if (region.isNullOrEmpty() || model.region == "CN") {
                it.regionText.visibility = View.GONE
            } else {
                it.regionText.visibility = View.VISIBLE
                it.regionText.text = model.region
            }
            // proxyIpId 0 means no proxy; any other id shows the proxy icon.
            if (model.proxyIpId != 0L) {
                it.proxyIcon.visibility = View.VISIBLE
            } else {
                it.proxyIcon.visibility = View.GONE
            }
            // insShareStatus 1 and 2 each pick their own icon; every other value hides the sharing
            // icon.
            when (model.insShareStatus) {
                1 -> {
                    it.sharingStatusIcon.setImageResource(R.mipmap.basic_ic_sharing)
                    it.sharingStatusIcon.visibility = View.VISIBLE
                }
                2 -> {
                    it.sharingStatusIcon.setImageResource(R.mipmap.basic_ic_sharing_be)
                    it.sharingStatusIcon.visibility = View.VISIBLE
                }
                else -> {
                    it.sharingStatusIcon.visibility = View.GONE
                }
            }
            updatePadStatus(model)
            it.instanceNameText.text = InsDataHelper.getShortPadName(model)
            Glide.with(it.instanceIcon.context)
                .load(model.spuIcon)
                .into(it.instanceIcon)
            val context = it.leftTimeText.context
            it.leftTimeText.text = InsDataHelper.getInstanceLeftTimeStr(context, "", model)
            // Renew is hidden when disableMark is 1 or insShareStatus is 2; both conditions come
            // from the same model as the listener below.
            if (1 == model.disableMark || 2 == model.insShareStatus) {
                it.renewButton.visibility = View.GONE
            } else {
                it.renewButton.visibility = View.VISIBLE
            }

            // The var_switch_transaction boolean resource picks which renewal screen to open; both
            // receive a one-element list holding this model.
            it.renewButton.setOnFilterFastClickListener { _ ->
                val context = it.renewButton.context
                if (context.resources.getBoolean(com.app.biz_variety.R.bool.var_switch_transaction)) {
                    GlobalJumpUtil.launchRenew(context, arrayListOf(model), "dev_manage")
                } else {
                    GlobalJumpUtil.launchRedeemCodeRenewal(context, arrayListOf(model))
                }
            }

            // Does nothing when isPadSelectable returns false. Otherwise it passes the screenshot
            // tag, which setScreenshot fills with the URL; with no screenshot set the tag is null
            // and toString() yields the text "null".
            it.clickView.setOnFilterFastClickListener {
                Clog.d("click_pad", "onClick_${model.instanceId}")
                LogWrite.i("player", "----------------Grid click to player------------------")
                if (!itemCallback.isPadSelectable()) {
                    LogWrite.i("player", "error! item callback isSurvival")
                    return@setOnFilterFastClickListener
                }
                Clog.d("click_pad", "onPadClick_${model.instanceCode}")
                itemCallback.onPreviewClick(binding?.screenshotView?.tag.toString(), model)
            }
            // Hands this item, not just the model, to the callback, so the receiver can read model
            // and reach the item.
            it.manageButton.setOnFilterFastClickListener {
                itemCallback.onPadItemClick(this)
            }
            // The expiry notice shows only if insShareStatus is not 2, expReminderMark is not 0,
            // and the instanceId is not in noticeExpireCloseList; each other path hides it. That
            // list is global, so a dismissal outlives this item's rebinds.
            if (model.insShareStatus == 2) {
                it.noticeExpireLayout.visibility = View.GONE
            } else {
                if (model.expReminderMark == 0) {
                    it.noticeExpireLayout.visibility = View.GONE
                } else {
                    if (GlobalData.noticeExpireCloseList.contains(model.instanceId)) {
                        it.noticeExpireLayout.visibility = View.GONE
                    } else {
                        it.noticeExpireLayout.visibility = View.VISIBLE
                        it.noticeMsgText.text = model.expReminder
                        it.noticeCloseButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Remember the dismissal so the notice stays hidden for this pad
                                GlobalData.noticeExpireCloseList.add(model.instanceId)
                                it.noticeExpireLayout.visibility = View.GONE
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Returns early when the screenshot view already holds a BitmapDrawable, as set by
     * setImageBitmap in setScreenshot, so a shown screenshot is not covered; otherwise it shows
     * the loading overlay.
     */
    fun showLoadingPreview() {
        Clog.d("PadGridItem", "setLoadScreenshot")
        binding?.let {
            val view = it.screenshotView
            if (view.drawable is BitmapDrawable) {
                return
            }
            showStatus(
                R.mipmap.basic_ic_status_loading,
                it.screenshotView.context.resources.getString(com.talbera.device.R.string.device_preview_coming),
                null, null
            )
        }
    }

    /**
     * The outline shadow colour setters exist only from API 28, hence the version check; older
     * devices keep the default shadow.
     */
    override fun onSetViews() {
        this.binding?.let {
            if (Build.VERSION.SDK_INT >= 28) {
                val color = 0xff697279.toInt()
                it.padLayout.outlineAmbientShadowColor = color
                it.padLayout.outlineSpotShadowColor = color
            }

            // Item height derives from the column width for the current grid type
            val itemWidth = (DisplayUtil.getScreenWidth(SingletonHolder.APPLICATION) -
                    DpToPxUtil.dip2px(SingletonHolder.APPLICATION, 14f)) / viewType
            // Width is the screen width less 14dp, split into viewType columns, and height is 1.97
            // times that. Example: a 1080px screen where 14dp is 42px with 3 columns gives 1038 /
            // 3 = 346, and 346 * 1.97 = 681.62 truncates to 681.
            val itemHeight = (itemWidth * 1.97).toInt()

            // layoutParams is assigned back because changing the fields of the existing object
            // alone does not request a new layout.
            val rootParams = it.rootLayout.layoutParams
            rootParams.height = itemHeight
            it.rootLayout.layoutParams = rootParams

            // The inner pad layout gets the same height so it fills the root.
            val padParams = it.padLayout.layoutParams
            padParams.height = itemHeight
            it.padLayout.layoutParams = padParams

            val tipParams = it.tipsIcon.layoutParams as RelativeLayout.LayoutParams
            // The tips icon sits a quarter of the way down, 681 / 4 = 170 in the example above.
            // The params are reassigned only when the margin changes, which avoids an extra layout
            // pass on repeat calls.
            if (tipParams.topMargin != itemHeight / 4) {
                tipParams.topMargin = itemHeight / 4
                it.tipsIcon.layoutParams = tipParams
            }
        }
    }

    /**
     * Drops the bitmap unless its instanceId matches the bound model's, so a screenshot for
     * another instance is ignored. On a match it shows the bitmap, stores the URL as the tag read
     * by the click handler, and hides the overlay. The new BitmapDrawable then makes later
     * showLoadingPreview calls return early.
     */
    fun setScreenshot(screenshotBean: ScreenshotBean, bitmap: Bitmap) {
        if (model?.instanceId != screenshotBean.instanceId) {
            return
        }
        this.binding?.let {
            it.screenshotView.visibility = View.VISIBLE
            it.screenshotView.setImageBitmap(bitmap)
            it.screenshotView.tag = screenshotBean.url
            it.abnormalLayout.visibility = View.GONE
        }
    }

}
