/*
 * Lists the pre-install groups and manages them. The toolbar button and each item's rename open
 * PreInstallGroupNameDialog, and a delete is confirmed in CommonDialog; each one calls one of the
 * view model's change methods. A change that succeeds posts changed, which runs loadGroups again,
 * while a failure only shows a toast. Groups load in onResume, not in onCreate, so the list loads
 * on first show and again each time the screen comes back to the front.
 */
package com.talbera.message.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.message.R
import com.talbera.message.adapter.PreInstallGroupItem
import com.talbera.message.bean.PreInstallGroupBean
import com.talbera.message.databinding.MessageActivityPreinstallListBinding
import com.talbera.message.dialog.PreInstallGroupNameDialog
import com.talbera.message.viewmodel.MessageManagerViewModelFactory
import com.talbera.message.viewmodel.OptPreInstallGroupManageViewModel

/**
 * The pre-install groups: each with its apps' icons, its promotion link and a menu to manage its
 * apps, rename or delete it; the title bar's button creates one. The list loads on every return.
 */
class OptPreInstallGroupManageActivity : BaseTitleActivity() {
    private lateinit var binding: MessageActivityPreinstallListBinding
    private val viewModel by lazy {
        ViewModelProvider(this, MessageManagerViewModelFactory(this))[OptPreInstallGroupManageViewModel::class.java]
    }

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, since getContentLayout reads the lateinit binding and would
        // throw if the root were asked for before this line.
        binding = MessageActivityPreinstallListBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.message_preinstall_title)
        // The toolbar's function button is made visible and labeled here; clickFunction opens the
        // dialog that creates a group.
        baseViewBinding.layoutToolbar.tvFunction.visibility = View.VISIBLE
        baseViewBinding.layoutToolbar.tvFunction.setText(R.string.message_preinstall_new_group)
        val callback = object : PreInstallGroupItem.ItemCallback {
            override fun onRename(model: PreInstallGroupBean) {
                PreInstallGroupNameDialog(getString(R.string.message_preinstall_rename), model.preinstallGroupName) {
                    // The dialog hands over trimmed text, and an empty name is not filtered here,
                    // so it is sent to renameGroup as it is.
                    viewModel.renameGroup(model.preinstallGroupId.toString(), it)
                }.show(supportFragmentManager)
            }

            override fun onDelete(model: PreInstallGroupBean) {
                CommonDialog.create {
                    title = getString(R.string.message_preinstall_delete)
                    description = getString(R.string.message_preinstall_delete_group, model.preinstallGroupName)
                    onConfirm = { viewModel.deleteGroup(model.preinstallGroupId.toString()) }
                }.show(supportFragmentManager)
            }
        }
        val adapter = object : BaseRvAdapter2<PreInstallGroupBean>(null) {
            // Each item gets the current user's member code, read when the item is created;
            // without user info it gets an empty string.
            override fun onCreateItem(viewType: Int): AdapterItem2<PreInstallGroupBean> =
                PreInstallGroupItem(GlobalData.userInfo?.memberCode.orEmpty(), callback)
        }
        binding.rvList.adapter = adapter
        viewModel.groups.observe(this, EventObserver {
            adapter.setData(it)
            // An empty list shows the no-group message, after the adapter is cleared.
            if (it.isEmpty()) loadEmpty(null, getString(R.string.message_preinstall_no_group)) else loadSuccess()
        })
        viewModel.loadError.observe(this, EventObserver { loadFail(null, it) })
        // After any successful add, rename or delete, the whole list is fetched again rather than
        // patched locally.
        viewModel.changed.observe(this, EventObserver { viewModel.loadGroups() })
        viewModel.changeError.observe(this, EventObserver { ToastHelper.show(it) })
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate refreshes the list on every return to this screen,
        // including the first show.
        viewModel.loadGroups()
    }

    override fun clickFunction() {
        // A new group's dialog starts with an empty name field.
        PreInstallGroupNameDialog(getString(R.string.message_preinstall_new_group), "") { viewModel.addGroup(it) }
            .show(supportFragmentManager)
    }

    override fun clickRefresh() = viewModel.loadGroups()
}
