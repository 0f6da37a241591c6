/*
 * Builds the me tab. showUser runs on every resume and after logout: when logged in, it asks
 * MeModel for the profile and the unread count, whose events fill the header and badge; when
 * logged out, it resets the header to a login prompt and hides logout, account and badge. Clicks
 * open login or the profile, the message list, orders, one settings-switch screen per preference
 * key, and pre-install groups. Logout goes through a confirm dialog, and its event clears the
 * stored user before showing the login page.
 */
package com.talbera.user.fragment

import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.bizlibrary.utils.LiveDataBusKeys
import com.talbera.bizlibrary.utils.image.ImageLoader
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.activity.PersonalInfoActivity
import com.talbera.user.databinding.UserFragmentMeBinding
import com.talbera.user.viewmodel.MeModel
import com.talbera.user.viewmodel.UserViewModelFactory

/**
 * The me tab: the user's header from the profile, the unread message count, rows to the orders, each
 * local preference and the pre-install groups, and log out.
 */
class MeFragment : BaseViewBindingFragment<UserFragmentMeBinding>() {
    /**
     * Created on first use and scoped to this fragment.
     */
    private val viewModel by lazy { ViewModelProvider(this, UserViewModelFactory(this))[MeModel::class.java] }

    override fun getViewBinding() = UserFragmentMeBinding.inflate(layoutInflater)

    override fun initView() {
        mBinding.llHeader.setOnFilterFastClickListener {
            if (UserInfoOperationUtil.isUserNotLogin()) {
                GlobalJumpUtil.launchLogin2(requireContext(), "me")
            } else {
                startActivity(Intent(requireContext(), PersonalInfoActivity::class.java))
            }
        }
        mBinding.llMessage.setOnFilterFastClickListener { GlobalJumpUtil.launchMessageList(requireContext()) }
        mBinding.llOrder.setOnFilterFastClickListener { GlobalJumpUtil.launchOrderList(requireContext()) }
        // Each row passes its own key to the same settings-switch screen, so adding a preference
        // row takes one more map entry.
        mapOf(mBinding.llPlayerImageQuality to "player_image_quality", mBinding.llPreviewDefinition to "preview_definition",
            mBinding.llPreviewShow to "preview_show", mBinding.llNoActionDisconnectControl to "no_action_disconnect_control",
            mBinding.llLanguage to "language").forEach { (row, from) ->
            row.setOnFilterFastClickListener { GlobalJumpUtil.launchSettingsSwitch(requireContext(), from) }
        }
        mBinding.llPreInstall.setOnFilterFastClickListener { GlobalJumpUtil.launchPreInstallGroupManage(requireContext()) }
        // Logout needs confirmation; only onConfirm calls the view model.
        mBinding.tvLogout.setOnFilterFastClickListener {
            CommonDialog.create {
                title = getString(com.talbera.bizlibrary.R.string.base_note)
                description = getString(R.string.user_confirm_logout)
                onConfirm = { viewModel.logout() }
            }.show(childFragmentManager)
        }
    }

    override fun initObserver() {
        viewModel.personalInfo.observe(viewLifecycleOwner, EventObserver { info ->
            GlobalData.userInfo = info
            // An empty nickname falls back to the account number.
            mBinding.tvNickname.text = info.nickname.ifEmpty { info.acctNo }
            mBinding.tvAccount.text = getString(R.string.user_account_number, info.acctNo)
            // An empty photo URL becomes null; both fallback drawables are the login avatar.
            ImageLoader.loadCircle(mBinding.ivAvatar, info.profilePhoto.ifEmpty { null },
                com.talbera.basic.R.drawable.basic_ic_avatar_login, com.talbera.basic.R.drawable.basic_ic_avatar_login)
        })
        viewModel.personalInfoError.observe(viewLifecycleOwner, EventObserver { ToastHelper.show(it) })
        viewModel.unreadCount.observe(viewLifecycleOwner, EventObserver { count ->
            mBinding.tvUnread.visibility = if (count > 0) View.VISIBLE else View.GONE
            mBinding.tvUnread.text = if (count > 99) "99+" else count.toString()
        })
        viewModel.logoutEvent.observe(viewLifecycleOwner, EventObserver {
            // The stored user is cleared before showUser, so showUser sees the logged-out state
            // and resets the header.
            UserInfoOperationUtil.clearUserInfo()
            showUser()
            GlobalJumpUtil.launchLogin2(requireContext(), "logout")
        })
        LiveDataBus.get().with(LiveDataBusKeys.REFRESH_MSG_UNREAD).observe(viewLifecycleOwner) {
            // A refresh broadcast is ignored while logged out.
            if (!UserInfoOperationUtil.isUserNotLogin()) viewModel.loadUnreadMessageCount()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so a login or profile change made on another screen shows on
        // return.
        showUser()
    }

    /** The logged-in user's header and count; logged out, the header asks to log in. */
    private fun showUser() {
        val loggedIn = !UserInfoOperationUtil.isUserNotLogin()
        mBinding.tvLogout.visibility = if (loggedIn) View.VISIBLE else View.GONE
        mBinding.tvAccount.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (loggedIn) {
            viewModel.loadPersonalInfo()
            viewModel.loadUnreadMessageCount()
        } else {
            mBinding.tvNickname.setText(R.string.user_login_register)
            mBinding.tvUnread.visibility = View.GONE
            mBinding.ivAvatar.setImageResource(com.talbera.basic.R.drawable.basic_ic_avatar_login)
        }
    }
}
