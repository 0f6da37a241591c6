/*
 * Shows the apps of one pre-install group, whose id and name come from the extras
 * "preinstallGroupId" and "preinstallGroupName". loadApps runs at start and on refresh; its detail
 * event fills the adapter or shows the empty state, and its error puts the screen into the fail
 * state. Confirming a removal in the dialog calls removeApp. Its removed event loads the same
 * group again, so the list matches the server, while a failed removal only shows a toast.
 */
package com.talbera.message.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.message.R
import com.talbera.message.adapter.PreInstallAppItem
import com.talbera.message.bean.PreInstallAppBean
import com.talbera.message.databinding.MessageActivityPreinstallListBinding
import com.talbera.message.viewmodel.MessageManagerViewModelFactory
import com.talbera.message.viewmodel.OptPreInstallAppManageViewModel

/** The apps of the pre-install group named by the extras, each of which can be removed. */
class OptPreInstallAppManageActivity : BaseTitleActivity() {
    private lateinit var binding: MessageActivityPreinstallListBinding
    private val viewModel by lazy {
        ViewModelProvider(this, MessageManagerViewModelFactory(this))[OptPreInstallAppManageViewModel::class.java]
    }
    /**
     * A missing extra becomes an empty id, which is still sent to loadApps.
     */
    private val groupId by lazy { intent.getStringExtra("preinstallGroupId").orEmpty() }

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate, because getContentLayout reads this lateinit binding and
        // would throw UninitializedPropertyAccessException if the root were asked for before this
        // assignment.
        binding = MessageActivityPreinstallListBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        baseViewBinding.layoutToolbar.tvTitle.text = intent.getStringExtra("preinstallGroupName")
        val callback = object : PreInstallAppItem.ItemCallback {
            override fun onRemove(model: PreInstallAppBean) {
                CommonDialog.create {
                    title = getString(R.string.message_preinstall_remove)
                    description = getString(R.string.message_preinstall_remove_app, model.preinstallAppName)
                    // The Long id is sent as its decimal text, for example 42 becomes "42".
                    onConfirm = { viewModel.removeApp(model.preinstallAppId.toString()) }
                }.show(supportFragmentManager)
            }
        }
        // The adapter starts with no data; rows appear only when a detail event calls setData.
        val adapter = object : BaseRvAdapter2<PreInstallAppBean>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<PreInstallAppBean> = PreInstallAppItem(callback)
        }
        binding.rvList.adapter = adapter
        viewModel.detail.observe(this, EventObserver {
            adapter.setData(it.preinstallAppList)
            // An empty app list shows the no-app message instead of the success state, though the
            // adapter is still cleared first.
            if (it.preinstallAppList.isEmpty()) loadEmpty(null, getString(R.string.message_preinstall_no_app)) else loadSuccess()
        })
        viewModel.loadError.observe(this, EventObserver { loadFail(null, it) })
        viewModel.removed.observe(this, EventObserver { viewModel.loadApps(groupId) })
        viewModel.removeError.observe(this, EventObserver { ToastHelper.show(it) })
        // The view model's loading flag drives the base screen's loading indicator.
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
        viewModel.loadApps(groupId)
    }

    override fun clickRefresh() = viewModel.loadApps(groupId)
}
