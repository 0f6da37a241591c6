/*
 * Shows one TransferHistoryBean as a row in the transfer history: the receiving account and
 * nickname, the instance code, the product name, the remaining control time, the formatted
 * transfer time and a success or failure label. createBinding must run first because getRootView
 * and onUpdateViews both read the lateinit binding it sets.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.DateUtil
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.R
import com.talbera.device.bean.TransferHistoryBean
import com.talbera.device.databinding.DeviceItemTransferHistoryBinding

class TransferRecordItem : AdapterItem2<TransferHistoryBean> {
    private lateinit var binding: DeviceItemTransferHistoryBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemTransferHistoryBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    /**
     * A null model returns early and leaves the row showing the previous bind's texts.
     */
    override fun onUpdateViews(model: TransferHistoryBean?, position: Int) {
        if (model == null) {
            return
        }
        binding.tvReceivingAccount.text = model.receiveAccount
        binding.tvNickname.text = model.receiveNickName
        binding.tvInstanceCode.text = model.insCode
        binding.tvProductName.text = model.productName
        // leftControlTime is shown as days, hours and minutes.
        binding.tvRemainTime.text = DateUtil.convertMillisToDaysHoursMinutes(
            binding.root.context,
            model.leftControlTime
        )
        // The pattern gives text such as 2024.03.05 14:07: dots between the date parts and a
        // 24-hour clock.
        binding.tvTransferTime.text =
            DateUtil.timeToFormat(model.transferTime, "yyyy.MM.dd HH:mm")
        // Only a transferResult of exactly 1 counts as success. Every other value, including 0 or
        // any code not listed here, shows the failure string.
        binding.tvTransferStatus.text = if (model.transferResult == 1) {
            binding.root.context.resources.getString(R.string.device_transfer_success)
        } else {
            binding.root.context.resources.getString(R.string.device_transfer_failure)
        }
    }
}
