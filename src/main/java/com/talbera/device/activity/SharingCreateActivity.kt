/*
 * Copies the shared selection on create, lists the phone names, and shows the account field only
 * while account mode is checked. share checks the selection and the account and computes the
 * longest allowed duration. It then opens SharingAddTimeDialog, whose confirm sends the ids,
 * duration, duration type and account to the view model; the account is null in code mode. The
 * result observer flags a device refresh and puts any share codes on the clipboard. It then shows
 * a result dialog that finishes the screen. The shared selection is cleared once the activity
 * finishes.
 */
package com.talbera.device.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.R as BasicR
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.InsDataHelper
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceActivitySharingCreateBinding
import com.talbera.device.dialog.SharingAddTimeDialog
import com.talbera.device.dialog.SharingResultDialog
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.SharingModel
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Shares the selected cloud phones (GlobalData.selectInstanceList) to an account, or makes a share
 * code for each, for a time up to the soonest expiry and the server's cap; links to the share
 * records and share codes.
 */
class SharingCreateActivity : BaseTitleActivity() {
    private lateinit var binding: DeviceActivitySharingCreateBinding
    private var selected: MutableList<InstanceBean> = mutableListOf()
    private val viewModel by lazy { ViewModelProvider(this, DeviceViewModelFactory(this))[SharingModel::class.java] }

    /**
     * binding is assigned only here, so code in onCreate that uses it depends on this having run
     * first.
     */
    override fun getContentLayout(): View {
        binding = DeviceActivitySharingCreateBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.device_sharing_create)
        selected = DeepCopyUtils.deepCopyList(GlobalData.selectInstanceList)
        binding.tvSelectedCount.text = getString(BasicR.string.basic_selected_device_count, selected.size)
        binding.tvNames.text = selected.joinToString("\n") { InsDataHelper.getShortPadName(it) }
        // The account field is shown only while the account radio button is checked.
        binding.rgMode.setOnCheckedChangeListener { _, id -> binding.etAccount.visibility = if (id == R.id.rb_account) View.VISIBLE else View.GONE }
        binding.tvShare.setOnFilterFastClickListener { share() }
        binding.tvRecords.setOnFilterFastClickListener { GlobalJumpUtil.launchSharingManage(this) }
        binding.tvCodes.setOnFilterFastClickListener { GlobalJumpUtil.launchSharingCodeManage(this) }
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
        viewModel.toastData().observe(this, EventObserver { ToastHelper.show(it) })
        viewModel.shareResultData().observe(this, EventObserver { result ->
            GlobalData.needRefreshDevice = true
            if (result.successList.any { it.shareCode.isNotEmpty() }) {
                // Each success becomes "name,code,endTime", joined by ";", for example
                // "A,X1,t1;B,X2,t2".
                val text = result.successList.joinToString(";") { "${it.instanceName},${it.shareCode},${it.shareEndTime}" }
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", text))
            }
            // The dialog counts against selected.size and lists the failures; closing it finishes
            // the activity.
            SharingResultDialog(false, selected.size, result.failList) { finish() }.show(supportFragmentManager)
        })
    }

    override fun onDestroy() {
        // isFinishing is false when the activity is destroyed to be recreated, so the selection is
        // kept for the new instance's onCreate.
        if (isFinishing) GlobalData.selectInstanceList.clear()
        super.onDestroy()
    }

    private fun share() {
        // account is null in code mode, which is the only case where the empty-account check is
        // skipped.
        val account = binding.etAccount.text.toString().trim().takeIf { binding.rbAccount.isChecked }
        // Checked before minOf below, which throws on an empty list.
        if (selected.isEmpty()) return ToastHelper.show(getString(R.string.device_select_cloud_phone_first))
        if (account?.isEmpty() == true) return ToastHelper.show(getString(BasicR.string.basic_enter_account))
        // A share may last until the soonest expiry of the phones, and no longer than the server's cap.
        val cap = GlobalData.maxShareDuration * 1000L
        val left = selected.minOf { it.leftTimeSeconds } * 1000L
        // For example, a cap of 86,400 s and a soonest expiry of 7,200 s give 7,200,000 ms; a cap
        // of 0 gives the expiry alone.
        val max = if (cap == 0L) left else minOf(cap, left)
        // Under 3,600,000 ms, one hour, no share dialog is offered.
        if (max < 3_600_000L) return ToastHelper.show(getString(R.string.device_sharing_under_hour))
        val dialog = SharingAddTimeDialog(max, selected.size)
        dialog.setOnConfirmListener { duration, durationType ->
            viewModel.share(InsDataHelper.getInsIds(selected), duration.toLong(), durationType, account)
            dialog.dismiss()
        }
        dialog.show(supportFragmentManager)
    }
}
