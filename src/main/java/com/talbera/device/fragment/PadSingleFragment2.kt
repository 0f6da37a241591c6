/*
 * Shows one cloud phone on a page of the large view and keeps its preview in step with screenshot
 * updates. newInstance or refreshFragment sets currentInsBean, and showInstance redraws name, time
 * left, entries and state tip whenever the view exists. The screenshot calls from outside set the
 * tip or the image, and each returns early before the view is created. setScreenshotImage also
 * keeps the picture's url, which a tap on the preview hands to the player.
 */
package com.talbera.device.fragment

import android.graphics.Bitmap
import android.view.View
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.ScreenshotBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.InsDataHelper
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceFragmentPadSingle2Binding
import com.talbera.device.helper.PlayerHelper
import com.talbera.libutil.commonutil.Clog

/**
 * One page of the large view: a cloud phone's name, time left, renew and manage entries and its
 * preview, or why it has none.
 */
class PadSingleFragment2 : BaseViewBindingFragment<DeviceFragmentPadSingle2Binding>() {
    /**
     * Readable by the parent but changed only through newInstance and refreshFragment. A phone set
     * before the view exists is drawn by initView later.
     */
    var currentInsBean = InstanceBean()
        private set
    /**
     * Empty until a screenshot for this phone arrives. It is passed to enterPlayer when the
     * preview is tapped.
     */
    private var previewUrl = ""

    override fun getViewBinding(): DeviceFragmentPadSingle2Binding = DeviceFragmentPadSingle2Binding.inflate(layoutInflater)

    /**
     * Null when the parent is not a PadLargeFragment2 or has no device fragment. Manage and
     * preview taps then do nothing.
     */
    private fun deviceFragment() = (parentFragment as? PadLargeFragment2)?.deviceFragment

    override fun initView() {
        mBinding.ivRenew.setOnFilterFastClickListener {
            // A resource switch picks the renew path: paid renew with source "dev_large", or
            // renewal by redeem code.
            if (resources.getBoolean(com.app.biz_variety.R.bool.var_switch_transaction)) {
                GlobalJumpUtil.launchRenew(requireContext(), listOf(currentInsBean), "dev_large")
            } else {
                GlobalJumpUtil.launchRedeemCodeRenewal(requireContext(), listOf(currentInsBean))
            }
        }
        mBinding.ivManage.setOnFilterFastClickListener { deviceFragment()?.showDeviceManageDialog(currentInsBean) }
        mBinding.ivPreview.setOnFilterFastClickListener {
            deviceFragment()?.let { PlayerHelper.enterPlayer(it, currentInsBean, previewUrl) }
        }
        showInstance()
    }

    override fun initObserver() {
    }

    /**
     * Renew is hidden for a banned phone or one shared to me; manage once the phone has expired.
     * A banned, maintained or offline phone shows its state in place of a preview.
     */
    private fun showInstance() {
        val bean = currentInsBean
        with(mBinding) {
            tvInstanceName.text = InsDataHelper.getShortPadName(bean)
            tvLeftTime.text = InsDataHelper.getInstanceLeftTimeStr(requireContext(), "", bean)
            ivRenew.visibility = if (1 == bean.disableMark || 2 == bean.insShareStatus) View.GONE else View.VISIBLE
            // Compared with server time: an expTime at or before severTime hides manage but keeps
            // its space (INVISIBLE, not GONE).
            ivManage.visibility = if (bean.expTime - GlobalData.severTime <= 0) View.INVISIBLE else View.VISIBLE
            // The order sets priority: a phone both banned and offline shows banned.
            val state = when {
                1 == bean.disableMark -> com.talbera.basic.R.string.basic_banned
                1 == bean.maintainMark -> com.talbera.basic.R.string.basic_fix
                1 == bean.offlineMark -> com.talbera.basic.R.string.basic_offline
                else -> null
            }
            if (state != null) {
                // Clears any earlier screenshot before showing the state tip.
                ivPreview.setImageDrawable(null)
                showTip(state)
            } else if (ivPreview.drawable == null) {
                showTip(R.string.device_preview_coming)
            }
        }
    }

    private fun showTip(textId: Int) {
        mBinding.tvTips.setText(textId)
        mBinding.tvTips.visibility = View.VISIBLE
    }

    fun refreshFragment(bean: InstanceBean) {
        currentInsBean = bean
        if (isViewInit()) showInstance()
    }

    fun setStartScreenShot() {
        // Only a normal phone with no picture yet gets the coming tip.
        if (isViewInit() && !PlayerHelper.isAbnormalInstance(currentInsBean) && mBinding.ivPreview.drawable == null) {
            showTip(R.string.device_preview_coming)
        }
    }

    fun setNotScreenshot() {
        // An abnormal phone keeps its state tip instead of the not-displayed tip.
        if (!isViewInit() || PlayerHelper.isAbnormalInstance(currentInsBean)) return
        mBinding.ivPreview.setImageDrawable(null)
        showTip(R.string.device_preview_not_displayed)
    }

    fun setScreenshotImage(screenshotBean: ScreenshotBean, bitmap: Bitmap) {
        // A screenshot for another phone is ignored, for example one arriving after
        // refreshFragment switched this page.
        if (!isViewInit() || screenshotBean.instanceId != currentInsBean.instanceId) return
        previewUrl = screenshotBean.url
        mBinding.ivPreview.setImageBitmap(bitmap)
        mBinding.tvTips.visibility = View.GONE
    }

    fun logIvPreviewSizeAfterLayout(index: Int) {
        if (isViewInit()) Clog.d("PadSingleFragment", "page $index preview ${mBinding.ivPreview.width}x${mBinding.ivPreview.height}")
    }

    companion object {
        /**
         * Sets the phone before the view is created, so initView shows it.
         */
        fun newInstance(bean: InstanceBean) = PadSingleFragment2().apply { currentInsBean = bean }
    }
}
