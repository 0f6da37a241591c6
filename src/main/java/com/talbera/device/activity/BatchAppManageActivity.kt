/*
 * Lists the apps on the phones picked in GlobalData.selectInstanceList and applies one operation
 * to a single chosen app across all of them. The radio group sets mode 1 to 4 and clears the
 * choice. Each row reads mode and the chosen package through its callback, and picks an app by
 * calling selectPackage. Submit asks for confirmation in a CommonDialog, then operate sends the
 * mode as operationType and reloads the list on success. A failed load shows the status panel,
 * whose refresh button runs load again.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.global.GlobalData
import com.talbera.basic.helper.InsDataHelper
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.AppChildItem
import com.talbera.device.bean.AppBean
import com.talbera.device.databinding.DeviceActivityBatchAppManageBinding
import com.talbera.device.datasource.BatchAppManageDataSource
import com.talbera.libutil.uiutil.widget.ToastHelper
import kotlinx.coroutines.launch

/**
 * The apps across the cloud phones picked (GlobalData.selectInstanceList): install one on all of
 * them, or uninstall (not a system app), start or stop it (mode 1-4, the operationType sent).
 */
@Suppress("UNCHECKED_CAST")
class BatchAppManageActivity : BaseTitleActivity() {
    private lateinit var binding: DeviceActivityBatchAppManageBinding
    private val dataSource = BatchAppManageDataSource()
    /**
     * Computed once when the activity is created; every request sends these ids.
     */
    private val ids = InsDataHelper.getInsIds(GlobalData.selectInstanceList)
    private var mode = 1
    /**
     * The one chosen package. Rows redraw from it after each change.
     */
    private var packageName = ""
    private val adapter = object : BaseRvAdapter2<AppBean>(null) {
        override fun onCreateItem(viewType: Int) = AppChildItem(object : AppChildItem.ItemCallback {
            override fun selectPackage(packageName: String) {
                this@BatchAppManageActivity.packageName = packageName
                notifyDataSetChanged()
            }
            override fun getMode() = mode
            override fun getSelectedPackageName() = packageName
        })
    }

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // getContentLayout reads binding while super.onCreate builds the layout, so binding must
        // be inflated first.
        binding = DeviceActivityBatchAppManageBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.manage_app)
        binding.rvApp.adapter = adapter
        val modes = listOf(binding.rbInstall, binding.rbUninstall, binding.rbStart, binding.rbStop)
        binding.rgMode.setOnCheckedChangeListener { _, checkedId ->
            mode = modes.indexOfFirst { it.id == checkedId } + 1
            packageName = ""
            adapter.notifyDataSetChanged()
        }
        binding.tvSubmit.setOnFilterFastClickListener {
            // Returns without a dialog when no listed app has the chosen package name.
            val app = (0 until adapter.itemCount).map { adapter.getItem(it) }.firstOrNull { it.packageName == packageName }
                ?: return@setOnFilterFastClickListener
            CommonDialog.create {
                title = getString(R.string.manage_app)
                description = getString(R.string.manage_app_tip, modes[mode - 1].text, app.appName, GlobalData.selectInstanceList.size)
                onConfirm = { operate(app.packageName) }
            }.show(supportFragmentManager)
        }
        load()
    }

    override fun clickRefresh() = load()

    private fun load() {
        lifecycleScope.launch {
            requestApi<MutableList<AppBean>>({ _, msg -> loadFail(null, msg) }, { list, _ ->
                loadSuccess()
                adapter.setData(list)
            }) { dataSource.stopBatchApps(ids) as ApiBaseResult<MutableList<AppBean>>? }
        }
    }

    private fun operate(packageName: String) {
        // Copied before launching, so the request sends the mode as it was at confirm time.
        val operationType = mode
        lifecycleScope.launch {
            requestApi<Any?>({ _, msg -> ToastHelper.show(msg) }, { _, _ ->
                ToastHelper.show(getString(R.string.device_operate_success))
                load()
            }) { dataSource.operateBatchApps(ids, packageName, operationType) as ApiBaseResult<Any?>? }
        }
    }
}
