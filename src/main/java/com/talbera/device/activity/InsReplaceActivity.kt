/*
 * Takes the first phone of the shared selection and preselects the configured OS whose value
 * equals that phone's osVersion. It then lists every configured OS in a recycler whose item
 * callbacks read and change that choice. Submit asks for confirmation, naming the phone and the
 * chosen label. replace then sends the instance id and version value from the lifecycle scope; on
 * success it shows a tip, flags a device refresh and finishes.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.global.GlobalData
import com.talbera.basic.helper.InsDataHelper
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.adapter.OsItem
import com.talbera.device.databinding.DeviceActivityInsReplaceBinding
import com.talbera.device.datasource.InsReplaceDataSourceIml
import com.talbera.libutil.uiutil.widget.ToastHelper
import kotlinx.coroutines.launch

/** Replaces the cloud phone picked (GlobalData.selectInstanceList) with a new one running the chosen Android version (rms_os_version). */
class InsReplaceActivity : BaseTitleActivity() {
    private lateinit var binding: DeviceActivityInsReplaceBinding
    /**
     * Read when the activity is constructed, so GlobalData.selectInstanceList must already hold a
     * phone; first() throws on an empty list.
     */
    private val instance = GlobalData.selectInstanceList.first()
    /**
     * Null when no configured OS matches the phone's current version. Submit then does nothing
     * until one is picked.
     */
    private var os: ConfigBean? = GlobalData.configOsList.firstOrNull { it.value == instance.osVersion }

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // getContentLayout dereferences the lateinit binding, so binding has to be assigned before
        // super.onCreate runs.
        binding = DeviceActivityInsReplaceBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.manage_replace)
        binding.tvInstanceName.text = InsDataHelper.getShortPadName(instance)
        binding.rvOs.adapter = object : BaseRvAdapter2<ConfigBean>(GlobalData.configOsList.toMutableList()) {
            override fun onCreateItem(viewType: Int) = OsItem(object : OsItem.ItemCallback {
                override fun onOsSelected(bean: ConfigBean, position: Int) {
                    os = bean
                    // The selection lives in the activity, not the adapter, so every row is
                    // redrawn after os changes.
                    notifyDataSetChanged()
                }
                override fun getSelectedConfig() = os
            })
        }
        binding.tvSubmit.setOnFilterFastClickListener {
            // With no OS chosen the click is ignored, and no message is shown.
            val version = os ?: return@setOnFilterFastClickListener
            CommonDialog.create {
                title = getString(R.string.manage_replace)
                // The text combines the phone's short padded name, read back from the text view,
                // with the chosen OS label.
                description = getString(R.string.manage_replace_tip, binding.tvInstanceName.text, version.label)
                onConfirm = { replace(version.value) }
            }.show(supportFragmentManager)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun replace(osVersion: String) {
        lifecycleScope.launch {
            // On failure the message is shown as a toast. On success the screen shows the done
            // tip, marks the device list for reload and closes.
            requestApi<Any?>({ _, msg -> ToastHelper.show(msg) }, { _, _ ->
                ToastHelper.show(getString(R.string.manage_replace_done))
                GlobalData.needRefreshDevice = true
                finish()
            }) { InsReplaceDataSourceIml().replaceInsOsVersion("${instance.instanceId}", osVersion) as ApiBaseResult<Any?>? }
        }
    }
}
