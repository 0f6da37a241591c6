/*
 * Lets the user tick local files to upload, in two tabs with their own adapters. The lists come
 * from DataManager's live APK and recent-file queries. Each emission goes through keepChecks so
 * the ticks survive. The storage scan runs at once when permission is held; otherwise it runs when
 * the permission request returns, whatever the answer. The bottom bar reads the shared
 * GlobalUploadData counters. upload() passes the ticked entries to UploadingListActivity through
 * GlobalUploadData.uploadFiles.
 */
package com.talbera.device.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.constant.UploadManageConstant
import com.talbera.basic.data.db.room.entity.UploadFileEntity
import com.talbera.basic.global.GlobalUploadData
import com.talbera.basic.helper.ScanFileHelper
import com.talbera.basic.listener.ScanCallBack
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.permission.PermissionMgr
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.AppInstallItem
import com.talbera.device.adapter.FileManageItem
import com.talbera.device.databinding.DeviceActivityUploadBinding
import com.talbera.libutil.commonutil.FileSizeUtil
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Picks files for the phones in GlobalData.selectInstanceList: the APKs, and the files changed in
 * the last day, that ScanFileHelper finds in storage; the ticked ones go to the uploading list.
 */
class UploadActivity : BaseTitleActivity(), AppInstallItem.ItemCallback, FileManageItem.ItemCallback, ScanCallBack {
    private lateinit var binding: DeviceActivityUploadBinding
    private val apks = object : BaseRvAdapter2<UploadFileEntity>(null) {
        override fun onCreateItem(viewType: Int): AdapterItem2<UploadFileEntity> = AppInstallItem(this@UploadActivity)
    }
    private val files = object : BaseRvAdapter2<UploadFileEntity>(null) {
        override fun onCreateItem(viewType: Int): AdapterItem2<UploadFileEntity> = FileManageItem(this@UploadActivity)
    }
    /**
     * Registered as a field because an activity-result launcher has to be registered before the
     * activity is started.
     */
    private val askStorage = registerForActivityResult(ActivityResultContracts.RequestPermission()) { scan() }

    /**
     * Reads the lateinit binding, so binding must be inflated before anything calls this.
     */
    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate so a call to getContentLayout from the base class's
        // onCreate finds binding set.
        binding = DeviceActivityUploadBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.upload_title)
        baseViewBinding.layoutToolbar.tvFunction.setText(R.string.upload_uploading_list)
        baseViewBinding.layoutToolbar.tvFunction.visibility = View.VISIBLE
        // The counters start from zero each time the screen opens, so the bottom bar shows no
        // totals from an earlier visit.
        GlobalUploadData.uploadCount = 0
        GlobalUploadData.uploadSize = 0L
        binding.rvApk.layoutManager = LinearLayoutManager(this)
        binding.rvApk.adapter = apks
        binding.rvFile.layoutManager = LinearLayoutManager(this)
        binding.rvFile.adapter = files
        // Each emission replaces the tab's whole list; keepChecks carries the existing ticks over.
        DataManager.getLocalFiles(this, UploadManageConstant.TYPE_APK).observe(this) { keepChecks(apks, it) }
        DataManager.getLocalFiles(this, UploadManageConstant.TYPE_FILE_RECENT).observe(this) { keepChecks(files, it) }
        binding.tvTabApk.setOnFilterFastClickListener { showTab(true) }
        binding.tvTabFile.setOnFilterFastClickListener { showTab(false) }
        // Stored as 1 or 0 in the shared upload state, not as a Boolean.
        binding.cbAutoInstall.setOnCheckedChangeListener { _, checked -> GlobalUploadData.autoInstall = if (checked) 1 else 0 }
        binding.tvUpload.setOnFilterFastClickListener { upload() }
        showTab(true)
        setBottomBarData()
        // Whether permission was granted or refused, the scan is attempted.
        if (PermissionMgr.checkWRPermission(this)) scan() else askStorage.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun scan() = ScanFileHelper().scanLocalFile(this, this)

    /** New scan results keep the ticks the user made. */
    private fun keepChecks(adapter: BaseRvAdapter2<UploadFileEntity>, list: List<UploadFileEntity>) {
        // Ticks are matched by filePath. If a.apk was ticked and the new list holds a.apk and
        // b.apk, a.apk stays ticked and b.apk does not. A file missing from the new list simply
        // drops out.
        val checked = adapter.data.filter { it.isChecked }.map { it.filePath }.toSet()
        list.forEach { it.isChecked = it.filePath in checked }
        adapter.setData(list)
    }

    private fun showTab(apk: Boolean) {
        binding.tvTabApk.isSelected = apk
        binding.tvTabFile.isSelected = !apk
        binding.rvApk.visibility = if (apk) View.VISIBLE else View.GONE
        binding.rvFile.visibility = if (apk) View.GONE else View.VISIBLE
    }

    /**
     * Also called from onFileClick, so the count and size refresh after each tick.
     */
    override fun setBottomBarData() {
        binding.tvSelected.text = getString(R.string.upload_selected, GlobalUploadData.uploadCount,
            FileSizeUtil.getFormatSize(GlobalUploadData.uploadSize))
    }

    /**
     * Called by the row items when a file is ticked or unticked.
     */
    override fun onFileClick(bean: UploadFileEntity) = setBottomBarData()

    private fun upload() {
        // Both tabs are combined, so ticks in the hidden tab are uploaded too.
        val chosen = (apks.data + files.data).filter { it.isChecked }
        // With nothing ticked, a toast is shown and nothing is passed on.
        if (chosen.isEmpty()) return ToastHelper.show(getString(R.string.upload_choose_files))
        GlobalUploadData.uploadFiles = chosen.toMutableList()
        startActivity(Intent(this, UploadingListActivity::class.java))
        // Closing this screen means going back from the uploading list skips it.
        finish()
    }

    override fun clickFunction() {
        // Opens the list without setting uploadFiles, so no new files are queued.
        startActivity(Intent(this, UploadingListActivity::class.java))
    }
}
