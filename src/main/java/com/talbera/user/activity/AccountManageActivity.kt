/*
 * Shows the logged-in user's account number and member code from GlobalData, and opens the
 * write-off flow from its row.
 */
package com.talbera.user.activity

import android.os.Bundle
import android.view.View
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.user.R
import com.talbera.user.databinding.UserActivityAccountManageBinding

/**
 * The account's number and member code, and the way to cancel the account.
 */
class AccountManageActivity : BaseTitleActivity() {
    private lateinit var viewBinding: UserActivityAccountManageBinding

    override fun getContentLayout(): View = viewBinding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be set before super.onCreate: getContentLayout reads this lateinit binding, which
        // throws if read while unset.
        viewBinding = UserActivityAccountManageBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.user_account_management)
        // A missing userInfo leaves both fields empty.
        viewBinding.tvAccountNumber.text = GlobalData.userInfo?.acctNo
        viewBinding.tvMemberCode.text = GlobalData.userInfo?.memberCode
        viewBinding.llWriteOff.setOnFilterFastClickListener { GlobalJumpUtil.launchWriteOff(this) }
    }
}
