/*
 * Binds one proxy row from a ProxyIpBean. At bind time it asks ItemCallback for the check status,
 * whether manage mode is on, whether the row is selected and whether the more button is hidden.
 * The selection lives with the callback: the row only flips its own box and reports the new state.
 */
package com.talbera.basic.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.DateUtil
import com.talbera.basic.R
import com.talbera.basic.bean.ProxyCheckStatus
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.basic.databinding.BasicItemProxyIpBinding

/**
 * One proxy row: name, address, source, region or time left, bound phones and the last check. In
 * manage mode the row carries a check box and a tap selects it; the more button opens the row's
 * menu.
 */
class ProxyIpItem(private val callback: ItemCallback) : AdapterItem2<ProxyIpBean> {
    private lateinit var binding: BasicItemProxyIpBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = BasicItemProxyIpBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View) {
    }

    override fun onSetViews() {
    }

    override fun onUpdateViews(model: ProxyIpBean?, position: Int) {
        model ?: return
        val res = binding.root.resources
        binding.tvName.text = model.proxyName.ifEmpty { res.getString(R.string.basic_proxy_unnamed) }
        binding.tvInfo.text = "${model.protocol}://${model.host}:${model.port}"
        // Source 0 gets the subscription label, the country and the time left through
        // DateUtil.getProbablyDate, so a leftTime of 7,200,000 ms shows as 2 followed by the hour
        // label. Any other source shows only the own-proxy label.
        binding.tvSource.text = if (model.source == 0) {
            res.getString(R.string.basic_subscribe) + " · " + model.country + " · " +
                DateUtil.getProbablyDate(binding.root.context, model.leftTime)
        } else res.getString(R.string.basic_type_mine)
        binding.tvBindCount.text = res.getString(R.string.basic_proxy_bind_count, model.bindInstanceCount)
        val status = callback.getCheckStatus(model)
        binding.tvCheckStatus.visibility = if (status == ProxyCheckStatus.NONE) View.GONE else View.VISIBLE
        // A status other than the three named falls to the fail text; NONE reaches here too but
        // its view is hidden.
        binding.tvCheckStatus.text = when (status) {
            ProxyCheckStatus.CHECKING -> res.getString(R.string.basic_checking)
            ProxyCheckStatus.NORMAL -> res.getString(R.string.basic_connect_normal)
            ProxyCheckStatus.TIMEOUT -> res.getString(R.string.basic_connect_timeout)
            else -> res.getString(R.string.basic_connect_fail)
        }
        binding.ivMore.visibility = if (callback.hideMoreButton()) View.GONE else View.VISIBLE
        binding.ivMore.setOnFilterFastClickListener { callback.clickDetails(model, it) }
        binding.cbSelect.visibility = if (callback.isManageMode()) View.VISIBLE else View.GONE
        binding.cbSelect.isChecked = callback.isSelected(model)
        binding.root.setOnClickListener {
            // Manage mode is read at the moment of the tap, not at bind time.
            if (!callback.isManageMode()) return@setOnClickListener
            binding.cbSelect.isChecked = !binding.cbSelect.isChecked
            callback.onItemSelected(model, binding.cbSelect.isChecked)
        }
    }

    interface ItemCallback {
        fun isSelected(bean: ProxyIpBean): Boolean
        fun onItemSelected(bean: ProxyIpBean, selected: Boolean)
        fun isManageMode(): Boolean
        /**
         * These defaults let a callback leave out the check status, which hides the status line,
         * and keep the more button shown.
         */
        fun getCheckStatus(bean: ProxyIpBean): ProxyCheckStatus = ProxyCheckStatus.NONE
        fun clickDetails(bean: ProxyIpBean, view: View)
        fun hideMoreButton(): Boolean = false
    }
}
