/*
 * Shows one share record for the phone in the "instance_id" extra. The "type" extra selects which
 * record: 1 (the default) is a share by me, 2 a share to me, 3 a share code. The item callback
 * keeps selection off, and a tap opens the code manager for type 3 or the share records otherwise.
 * Each record the view model posts replaces the adapter with a one-item list, and a toast message
 * is shown as a load failure.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.bean.SharingInfoBean
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.device.R
import com.talbera.device.adapter.SharingItem
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.SharingModel
import com.talbera.libutil.uiutil.widget.ToastHelper

/** One phone's share: its share code (type 3), the share by me (1) or to me (2); a tap opens the list it belongs to. */
class SharingInfoActivity : BaseTitleActivity() {
    /**
     * A missing extra defaults to 1, a share by me.
     */
    private val type by lazy { intent.getIntExtra("type", 1) }
    private val list by lazy { RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@SharingInfoActivity) } }
    private val viewModel by lazy { ViewModelProvider(this, DeviceViewModelFactory(this))[SharingModel::class.java] }

    override fun getContentLayout(): View = list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.device_sharing_details)
        // The selection methods are fixed: select mode is off, changes are ignored and nothing is
        // selected.
        val callback = object : SharingItem.ItemCallback {
            override fun isSelectMode() = false
            override fun onItemSelectChanged(model: SharingInfoBean, isSelect: Boolean) {}
            override fun getSelectedItems(): List<SharingInfoBean> = emptyList()
            // Type 3 opens the share code manager, and any other type opens the share records.
            override fun onItemClick(model: SharingInfoBean) =
                if (type == 3) GlobalJumpUtil.launchSharingCodeManage(this@SharingInfoActivity) else GlobalJumpUtil.launchSharingManage(this@SharingInfoActivity)
        }
        viewModel.sharingInfoData().observe(this, EventObserver { info ->
            list.adapter = object : BaseRvAdapter2<SharingInfoBean>(mutableListOf(info)) {
                override fun onCreateItem(viewType: Int): AdapterItem2<SharingInfoBean> = SharingItem(type, callback)
            }
        })
        viewModel.toastData().observe(this, EventObserver { loadFail(null, it) })
        // A missing instance id is sent as 0.
        viewModel.loadSharingInfo(type, intent.getLongExtra("instance_id", 0))
    }
}
