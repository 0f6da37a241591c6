/*
 * Offers one action that depends on login. The texts are chosen once in initView, but the click
 * checks login again, so a user who logged in since then gets the purchase or redeem path on tap.
 * The same resource switch that picks the renew path chooses between buying a phone and adding one
 * by redeem code.
 */
package com.talbera.device.fragment

import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceFragmentPadSingleShoppingBinding

/**
 * The large view's page when there is no cloud phone to show: log in, or get one.
 */
class PadSingleShoppingFragment : BaseViewBindingFragment<DeviceFragmentPadSingleShoppingBinding>() {

    override fun getViewBinding(): DeviceFragmentPadSingleShoppingBinding =
        DeviceFragmentPadSingleShoppingBinding.inflate(layoutInflater)

    override fun initView() {
        val loggedOut = UserInfoOperationUtil.isUserNotLogin()
        mBinding.tvShoppingTips.setText(if (loggedOut) R.string.device_login_tips else R.string.device_no_cloud_phone)
        mBinding.tvShopping.setText(if (loggedOut) R.string.device_login else R.string.device_get_cloud_phone)
        mBinding.tvShopping.setOnFilterFastClickListener {
            if (UserInfoOperationUtil.isUserNotLogin()) {
                GlobalJumpUtil.launchLogin2(requireActivity(), "device")
            } else if (resources.getBoolean(com.app.biz_variety.R.bool.var_switch_transaction)) {
                GlobalJumpUtil.launchPurchase(requireActivity(), "device_home")
            } else {
                GlobalJumpUtil.launchUseRedemptionCodeAddActivity(requireActivity())
            }
        }
    }

    override fun initObserver() {
    }
}
