/*
 * Lets the login screen's title choose which server host the app talks to. init stores the
 * activity and bindings, then attaches a click handler to the toolbar title. The handler shows a
 * list whose chosen index (0–4), plus a typed host for DIY, goes to updateHostMode. updateHostMode
 * shows the label in the title, saves the index to MMKV and passes it on to
 * AppHostUtil.setManualHost.
 */
package com.talbera.user.biz.login2

import androidx.appcompat.app.AlertDialog
import com.talbera.basic.AppHostUtil
import com.talbera.basic.R
import com.talbera.bizlibrary.databinding.BaseActivityNewLayoutBinding
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.user.activity.LoginActivity
import com.talbera.user.databinding.UserActivityLoginBinding
import com.talbera.user.dialog.DiyHostDialog

class SwitchHostEnvironmentManager {
    private lateinit var activity: LoginActivity
    private lateinit var baseViewBinding: BaseActivityNewLayoutBinding
    private lateinit var userViewBinding: UserActivityLoginBinding

    /**
     * Must be called before anything else here, because the click handler reads the lateinit
     * fields this fills.
     */
    fun init(
        activity: LoginActivity,
        titleViewBinding: BaseActivityNewLayoutBinding,
        viewBinding: UserActivityLoginBinding
    ) {
        this.activity = activity
        this.baseViewBinding = titleViewBinding
        this.userViewBinding = viewBinding
        initTitleClick()
    }

    /** The title opens the choice of hosts; DIY asks for the host first. */
    private fun initTitleClick() {
        baseViewBinding.layoutToolbar.tvTitle.setOnFilterFastClickListener {
            // The order of this list fixes the indices 0–4 that updateHostMode maps back to the
            // same labels, so both must change together.
            AlertDialog.Builder(activity).setItems(arrayOf("测试环境", "开发环境", "灰度环境", "生产环境", "DIY环境")) { _, which ->
                if (which == 4) {
                    DiyHostDialog().apply { setHostCallback { updateHostMode(4, it); dismiss() } }.show(activity.supportFragmentManager)
                } else {
                    updateHostMode(which, "")
                }
            }.show()
        }
    }

    /**
     * modeStatus is the list index, and diyHost holds a value only for index 4. An index outside
     * 0–4 is labelled as the development host, but the raw number is still stored and passed on.
     */
    private fun updateHostMode(modeStatus: Int, diyHost: String) {
        val hostMode = when (modeStatus) {
            0 -> "测试环境"
            1 -> "开发环境"
            2 -> "灰度环境"
            3 -> "生产环境"
            4 -> "DIY环境"
            else -> "开发环境"
        }
        baseViewBinding.layoutToolbar.tvTitle.text =
            activity.resources.getString(R.string.basic_login) + "(${hostMode})"
        MMKVUtil.encode("debugHostUrlMode", modeStatus)
        AppHostUtil.setManualHost(modeStatus, diyHost)
    }
}
