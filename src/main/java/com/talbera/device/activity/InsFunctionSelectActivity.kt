/*
 * Hosts a selection fragment in a FrameLayout with a generated id and passes it the group lists,
 * instance pages and per-group instance maps that the view model publishes, after asking for
 * groups with one shared request bean. getPageSize and getInstanceReqBean expose the page size and
 * that bean. submitSelected receives the chosen phones. It saves a deep copy of them in
 * GlobalData.selectInstanceList, then dispatches on the "type" extra, either to a FunctionHelper
 * operation or to another screen. FunctionHelper operations end in done, which shows a tip, flags
 * a device refresh and closes the screen.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.InsDataHelper
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.device.R
import com.talbera.device.fragment.InsFunctionSelectFragment
import com.talbera.device.helper.FunctionHelper
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.InsFunctionSelectViewModel
import com.talbera.libutil.uiutil.widget.ToastHelper

/**
 * Picks cloud phones group by group for a side-menu function (extra "type": type_reboot,
 * type_reset, type_clear, type_rename, type_newPhone, type_upload, type_sharing, type_transfer, type_app_manage)
 * and runs it on them.
 */
@Suppress("UNCHECKED_CAST")
class InsFunctionSelectActivity : BaseTitleActivity() {
    /**
     * The id is generated at runtime so the fragment transaction in onCreate has a target. Because
     * the view is lazy, getContentLayout and replace use the same instance.
     */
    private val content by lazy { FrameLayout(this).apply { id = View.generateViewId() } }
    private val fragment = InsFunctionSelectFragment()
    /**
     * One bean serves the first load, clickRefresh and getInstanceReqBean, so any filter set on it
     * carries over to reloads.
     */
    private val reqBean = InstanceReqBean()
    private val viewModel by lazy { ViewModelProvider(this)[InsFunctionSelectViewModel::class.java] }
    /**
     * A missing extra becomes "". getSubmitText maps "" to the app-manage title, and no branch of
     * submitSelected matches it.
     */
    private val type by lazy { intent.getStringExtra("type").orEmpty() }

    /**
     * Overriding the default factory lets the plain ViewModelProvider(this) call build the view
     * model through DeviceViewModelFactory.
     */
    override val defaultViewModelProviderFactory by lazy { DeviceViewModelFactory(this) }

    override fun getContentLayout(): View = content

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleBar(titleStr = getSubmitText())
        // commitNow attaches the fragment synchronously, before the observers below are
        // registered.
        supportFragmentManager.beginTransaction().replace(content.id, fragment).commitNow()
        // A null data list reaches the fragment as an empty mutable list, not null.
        viewModel.groupList.observe(this, EventObserver { fragment.showGroupList(it.data as MutableList<GroupBean>? ?: mutableListOf()) })
        viewModel.groupListError.observe(this, EventObserver { loadFail(null, it) })
        viewModel.instanceList.observe(this, EventObserver {
            fragment.addInstancePage(it.first as ApiResultList<MutableList<InstanceBean>>, it.second, it.third)
        })
        viewModel.instanceListError.observe(this, EventObserver { ToastHelper.show(it) })
        viewModel.selectInstanceList.observe(this, EventObserver {
            // Each group's list is cast to MutableList<InstanceBean>, and the result is copied
            // into a new mutable map for the fragment.
            fragment.addGroupInstances(it.mapValues { (_, list) -> list as MutableList<InstanceBean> }.toMutableMap())
        })
        // Groups are requested here once, and again by clickRefresh, both with the same reqBean.
        viewModel.getGroupList(reqBean)
    }

    override fun clickRefresh() = viewModel.getGroupList(reqBean)

    /**
     * Any type not listed gets the manage_app title, including "type_app_manage" and the empty
     * default.
     */
    fun getSubmitText(): String = getString(when (type) {
        "type_reboot" -> R.string.manage_reboot
        "type_reset" -> R.string.manage_reset
        "type_clear" -> R.string.manage_clear
        "type_rename" -> R.string.manage_rename
        "type_newPhone" -> R.string.manage_new_phone
        "type_upload" -> R.string.manage_upload
        "type_sharing" -> R.string.manage_sharing
        "type_transfer" -> R.string.app_side_transfer
        else -> R.string.manage_app
    })

    fun getPageSize() = MAX_SELECT

    fun getInstanceReqBean() = reqBean

    /**
     * The ids are taken from the list as passed in, before the selection is stored globally.
     */
    fun submitSelected(list: List<InstanceBean>) {
        val ids = InsDataHelper.getInsIds(list)
        // The tip shown by done depends on type: reboot and reset each have their own message, and
        // every other case gets the generic success text.
        val helper = FunctionHelper.newInstance { done(if (type == "type_reboot") R.string.device_will_reboot_success
            else if (type == "type_reset") R.string.device_will_initialization_success else R.string.device_operate_success) }
        // The selection is stored before the branch, so each screen launched below can read it
        // from GlobalData.
        GlobalData.selectInstanceList = DeepCopyUtils.deepCopyList(list)
        // A type that matches no branch still stores the selection, but nothing runs and the
        // screen stays open.
        when (type) {
            "type_reboot" -> helper.rebootInstance(this, ids)
            "type_reset" -> helper.resetInstance(this, ids)
            "type_clear" -> helper.clearGallery(this, ids)
            "type_rename" -> helper.batchRename(this, ids)
            "type_newPhone" -> GlobalJumpUtil.launchNewParams(this)
            "type_upload" -> {
                GlobalData.selectInstanceList.forEach { it.select = true } // the files go to every picked phone
                GlobalJumpUtil.launchUpload(this)
            }
            "type_sharing" -> GlobalJumpUtil.launchSharing(this)
            "type_transfer" -> GlobalJumpUtil.launchTransferDevice(this)
            "type_app_manage" -> GlobalJumpUtil.launchBatchAppManage(this)
        }
    }

    /** The function was taken: the device list reloads when shown again. */
    private fun done(tipId: Int) {
        ToastHelper.show(getString(tipId))
        GlobalData.needRefreshDevice = true
        finish()
    }

    private companion object {
        /**
         * Returned by getPageSize as the page size.
         */
        const val MAX_SELECT = 500
    }
}
