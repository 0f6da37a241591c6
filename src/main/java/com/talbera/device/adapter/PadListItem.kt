/*
 * Binds one instance row of a device list: each onUpdateViews call fills the name, icon, region,
 * proxy, renew, remaining time, sharing and status views from an InstanceBean, then wires the
 * manage, renew and row taps. The binding is created once in createBinding and then reused, so
 * every visible property is set in both of its branches. Row and manage taps go back to the owner
 * through ItemCallback, while renew taps open a renewal screen through GlobalJumpUtil directly.
 * The status badge also reads the shared GlobalData.filtrateState, so that one global value can
 * change the badge on every row.
 */
package com.talbera.device.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.talbera.basic.R
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.InsDataHelper
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.databinding.DeviceItemPadListBinding
import com.talbera.device.helper.PlayerHelper
import com.talbera.libutil.commonutil.Clog

/**
 * callback receives row and manage taps for as long as the item lives; renew taps do not use it.
 */
class PadListItem(private val callback: ItemCallback) : AdapterItem2<InstanceBean> {

    /**
     * Set only in createBinding; because it is lateinit, calling getRootView or onUpdateViews
     * before createBinding throws UninitializedPropertyAccessException.
     */
    private lateinit var binding : DeviceItemPadListBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        // Inflated with attachToRoot false, so the root is not added to parent here.
        binding = DeviceItemPadListBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: InstanceBean?, position: Int) {
        // A null model is only logged; no view is updated.
        if (model == null) {
            Clog.d(TAG, "name: null  position:$position")
        } else {
            Clog.d(TAG,"name:${model.instanceName} position:$position")
            // The shown text comes from InsDataHelper.getShortPadName, while instanceName appears
            // only in the log.
            binding.tvInstanceName.text = InsDataHelper.getShortPadName(model)
            // Instances that PlayerHelper.isAbnormalInstance flags get the base_color_999999
            // colour and all others get basic_color_333333, so a reused row never keeps the colour
            // of an earlier model.
            if (PlayerHelper.isAbnormalInstance(model)) {
                binding.tvInstanceName.setTextColor(ContextCompat.getColor(binding.tvInstanceName.context, com.talbera.bizlibrary.R.color.base_color_999999))
            } else {
                binding.tvInstanceName.setTextColor(ContextCompat.getColor(binding.tvInstanceName.context, R.color.basic_color_333333))
            }
            Glide.with(binding.ivInstanceIcon.context).load(model.spuIcon)
                .into(binding.ivInstanceIcon)
            // The region tag shows only for a non-empty region other than "CN": "HK" is shown,
            // while null, "" and "CN" hide it.
            if (!model.region.isNullOrEmpty() && model.region != "CN") {
                binding.tvRegion.visibility = View.VISIBLE
                binding.tvRegion.text = model.region
            } else {
                binding.tvRegion.visibility = View.GONE
            }
            // A proxyIpId of 0 hides the proxy icon; any other value, including a negative one,
            // shows it.
            if (model.proxyIpId != 0L) {
                binding.ivProxy.visibility = View.VISIBLE
            } else {
                binding.ivProxy.visibility = View.GONE
            }
            updateRenewVisibility(model)
            updateLeftTime(model)
            updateAuthStatus(model)
            updateStatusTip(model)
            // The instance counts as expired when expTime is not after GlobalData.severTime, so
            // equal values already hide the manage icon. INVISIBLE rather than GONE keeps the
            // icon's space in the layout.
            if (model.expTime - GlobalData.severTime <= 0) {
                binding.ivManage.visibility = View.INVISIBLE
            } else {
                binding.ivManage.visibility = View.VISIBLE
            }
            // Listeners are set on every bind, so each lambda captures the model of this bind.
            binding.ivManage.setOnFilterFastClickListener {
                callback.onManageClick(model)
            }
            binding.ivRenew.setOnFilterFastClickListener {
                // The boolean resource var_switch_transaction picks the renewal path: true calls
                // launchRenew with a one-item list and the "dev_list" argument, and false calls
                // launchRedeemCodeRenewal with the same one-item list.
                val switch = binding.ivRenew.context.resources.getBoolean(com.app.biz_variety.R.bool.var_switch_transaction)
                if (switch) {
                    GlobalJumpUtil.launchRenew(
                        binding.ivRenew.context,
                        listOf(model),
                        "dev_list"
                    )
                } else {
                    GlobalJumpUtil.launchRedeemCodeRenewal(binding.ivRenew.context, listOf(model))
                }
            }
            // A tap anywhere on llPadItem goes to onItemClick; this log line uses a tag other than
            // TAG.
            binding.llPadItem.setOnFilterFastClickListener {
                Clog.d("item_click", "click:${model.instanceName}")
                callback.onItemClick(model)
            }
        }
    }

    /**
     * Either condition alone hides renew, whether disableMark is 1 or insShareStatus is 2; every
     * other combination shows it.
     */
    private fun updateRenewVisibility(insBean: InstanceBean) {
        if (1 == insBean.disableMark || 2 == insBean.insShareStatus) {
            binding.ivRenew.visibility = View.GONE
        } else {
            binding.ivRenew.visibility = View.VISIBLE
        }
    }

    //剩余时间
    private fun updateLeftTime(insBean: InstanceBean) {
        // The text is built by InsDataHelper.getInstanceLeftTimeStr, which receives the basic_left
        // string; the time formatting is decided there.
        binding.tvInstanceLeftTime.text = InsDataHelper.getInstanceLeftTimeStr(
            binding.tvInstanceLeftTime.context,
            binding.tvInstanceLeftTime.context.resources.getString(R.string.basic_left),
            insBean
        )

    }

    //授权状态刷新
    private fun updateAuthStatus(insBean: InstanceBean) {
        // insShareStatus values 1 and 2 pick different sharing icons; 0 or any other value hides
        // the icon.
        when (insBean.insShareStatus) {
            1 -> {
                binding.ivAuthStatus.setImageResource(R.mipmap.basic_ic_sharing)
                binding.ivAuthStatus.visibility = View.VISIBLE
            }
            2 -> {
                binding.ivAuthStatus.setImageResource(R.mipmap.basic_ic_sharing_be)
                binding.ivAuthStatus.visibility = View.VISIBLE
            }
            else -> {
                binding.ivAuthStatus.visibility = View.GONE
            }
        }
    }

    /**
     * 手机状态角标显示
     */
    private fun updateStatusTip(instanceBean: InstanceBean) {
        // A global filter state of -1, -2 or -4 forces the offline, maintenance or banned badge on
        // every row, whatever the instance's own marks are. Any other value, such as 0 or -3,
        // falls through to the per-instance marks.
        Clog.d("padType", "filtrateState:${GlobalData.filtrateState}")
        val state = if (GlobalData.filtrateState == -1) {
            //离线
            val drawable = ResourcesCompat.getDrawable(
                binding.tvStatusTip.resources,
                com.talbera.device.R.mipmap.device_ic_list_offline,
                null
            )
            binding.tvStatusTip.setText(R.string.basic_offline)
            binding.tvStatusTip.setTextColor(Color.parseColor("#CCCCCC"))
            binding.tvStatusTip.setBackgroundResource(com.talbera.device.R.drawable.device_bg_list_offline)
            drawable
        } else if (GlobalData.filtrateState == -2) {
            //维护
            val drawable = ResourcesCompat.getDrawable(
                binding.tvStatusTip.resources,
                com.talbera.device.R.mipmap.device_ic_list_maintain,
                null
            )
            binding.tvStatusTip.setText(R.string.basic_fix)
            binding.tvStatusTip.setTextColor(Color.parseColor("#3FC281"))
            binding.tvStatusTip.setBackgroundResource(com.talbera.device.R.drawable.device_bg_list_maintain)
            drawable
        } else if (GlobalData.filtrateState == -4) {
            //封禁
            val drawable = ResourcesCompat.getDrawable(
                binding.tvStatusTip.resources,
                com.talbera.device.R.mipmap.device_ic_list_disabled,
                null
            )
            binding.tvStatusTip.setText(R.string.basic_banned)
            binding.tvStatusTip.setTextColor(Color.parseColor("#FF712A"))
            binding.tvStatusTip.setBackgroundResource(com.talbera.device.R.drawable.device_bg_list_disabled)
            drawable
        } else {
            // The marks are checked in the order banned, maintenance, offline, and only a value
            // equal to 1 counts. For example, disableMark 1 together with offlineMark 1 shows
            // banned.
            val disableFlag = 1 == instanceBean.disableMark
            val maintainFlag = 1 == instanceBean.maintainMark
            val offlineFlag = 1 == instanceBean.offlineMark
            if (disableFlag) {
                //封禁
                val drawable = ResourcesCompat.getDrawable(
                    binding.tvStatusTip.resources,
                    com.talbera.device.R.mipmap.device_ic_list_disabled,
                    null
                )
                binding.tvStatusTip.setText(R.string.basic_banned)
                binding.tvStatusTip.setTextColor(Color.parseColor("#FF712A"))
                binding.tvStatusTip.setBackgroundResource(com.talbera.device.R.drawable.device_bg_list_disabled)
                drawable
            } else if (maintainFlag) {
                //修复
                val drawable = ResourcesCompat.getDrawable(
                    binding.tvStatusTip.resources,
                    com.talbera.device.R.mipmap.device_ic_list_maintain,
                    null
                )
                binding.tvStatusTip.setText(R.string.basic_fix)
                binding.tvStatusTip.setTextColor(Color.parseColor("#3FC281"))
                binding.tvStatusTip.setBackgroundResource(com.talbera.device.R.drawable.device_bg_list_maintain)
                drawable
            } else if (offlineFlag) {
                //离线
                val drawable = ResourcesCompat.getDrawable(
                    binding.tvStatusTip.resources,
                    com.talbera.device.R.mipmap.device_ic_list_offline,
                    null
                )
                binding.tvStatusTip.setText(R.string.basic_offline)
                binding.tvStatusTip.setTextColor(Color.parseColor("#CCCCCC"))
                binding.tvStatusTip.setBackgroundResource(com.talbera.device.R.drawable.device_bg_list_offline)
                drawable
            } else {
                null
            }
        }
        // state holds the icon chosen above, and null means no mark applies, which hides the
        // badge. Otherwise the icon goes on the start side through the relative compound-drawable
        // setter, which follows layout direction.
        if (state == null) {
            binding.tvStatusTip.visibility = View.GONE
        } else {
            binding.tvStatusTip.setCompoundDrawablesRelativeWithIntrinsicBounds(state, null, null, null)
            binding.tvStatusTip.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Tag for the Clog lines in onUpdateViews.
         */
        private const val TAG = "BaseRvAdapter"
    }

    /**
     * Implemented by the list's owner; both methods receive the model that was bound when the
     * tapped view's listener was set.
     */
    interface ItemCallback {
        fun onItemClick(instanceBean: InstanceBean)
        fun onManageClick(instanceBean: InstanceBean)
    }

}
