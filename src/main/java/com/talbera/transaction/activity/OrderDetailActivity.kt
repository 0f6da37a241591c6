/*
 * Shows one order's details: it reads the order id from the launching intent, asks the shared
 * OrderModel to load that order, and fills the screen once the result arrives. A load starts when
 * the screen opens and again on each pull-to-refresh, both through clickRefresh. The model's
 * orderDetail result ends the refresh as successful and binds the data. Its orderDetailError
 * result ends the refresh as failed and shows the error text. bindDetail shows either the proxy
 * rows or the cloud-phone rows, depending on the product type.
 */
package com.talbera.transaction.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.TimeUtil
import com.talbera.transaction.R
import com.talbera.transaction.bean.OrderDetailBean
import com.talbera.transaction.databinding.TransactionActivityOrderDetailBinding
import com.talbera.transaction.helper.OrderUtils
import com.talbera.transaction.viewmodel.OrderModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory
import java.text.DecimalFormat

class OrderDetailActivity : BaseTitleActivity() {

    private lateinit var binding: TransactionActivityOrderDetailBinding
    /**
     * Falls back to 0 when the launching intent carries no "order_id" extra.
     */
    private var orderId: Long = 0
    /**
     * The model is built on first use, so the first call to getOrderModel creates it through the
     * factory.
     */
    private val viewModelLazy: Lazy<OrderModel> = lazy { createOrderModel() }
    private var productType = ""

    override fun getContentLayout(): View {
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // getContentLayout reads this lateinit binding, so it is assigned before the base onCreate
        // runs.
        binding = TransactionActivityOrderDetailBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        orderId = intent.getLongExtra("order_id", 0)
        setTitleBar(R.string.transaction_order_details)

        initView()
        observeViewModel()
        // Starts the first load right away, so the data arrives without a pull gesture.
        clickRefresh()
    }

    private fun initView() {
        // pull-to-refresh reloads the order detail
        binding.refreshLayout.setOnRefreshListener {
            Clog.d("OrderListActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
            clickRefresh()
        }
        binding.llOrderCopy.setOnClickListener(OrderCopyClickListener(binding, this))

        binding.llInstanceCheck.setOnFilterFastClickListener {
            GlobalJumpUtil.launchOrderInstance(this, orderId)
        }

        binding.llProxyCheck.setOnFilterFastClickListener {
            GlobalJumpUtil.launchOrderProxy(this, orderId)
        }
    }

    private fun getOrderModel() = viewModelLazy.value

    override fun clickRefresh() {
        super.clickRefresh()
        // Each refresh asks the model for the same order id again; the result comes back through
        // the observers in observeViewModel.
        getOrderModel().loadOrderDetail(orderId)
    }

    private fun observeViewModel() {
        with(getOrderModel()) {
            orderDetail.observe(this@OrderDetailActivity, EventObserver {
                // Ends the pull-to-refresh animation before binding, so the spinner stops even if
                // binding fails.
                binding.refreshLayout.finishRefresh(true)
                bindDetail(it.second)
            })
            orderDetailError.observe(this@OrderDetailActivity, EventObserver {
                binding.refreshLayout.finishRefresh(false)
                loadFail(tipStr = it.second)
            })
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindDetail(response: OrderDetailBean) {
        productType = response.productType
        val df = DecimalFormat("0.00")
        // The price comes in cents and is shown with two decimals, e.g. 1999 becomes "19.99".
        val payPrice = df.format(response.payPrice / 100f)
        // Only the first item is read; an empty items list counts as an item with no phones or
        // addresses.
        val skuBean = response.items.firstOrNull() ?: OrderDetailBean.Item()
        val instances = skuBean.instances
        val proxyIps = skuBean.proxyIps
        if (response.productType == "proxy_ip") {
            binding.tvTitleInstance.visibility = View.GONE
            binding.llInstanceCheck.visibility = View.GONE
            binding.tvTitleOsVersion.visibility = View.GONE
            binding.tvOsVersion.visibility = View.GONE
            if (!proxyIps.isNullOrEmpty()) {
                binding.llProxyCheck.visibility = View.VISIBLE
                // Hosts are joined with commas, e.g. hosts "a" and "b" become "a,b".
                var host = proxyIps[0].host
                for (i in 1 until proxyIps.size) {
                    host += "," + proxyIps[i].host
                }
                binding.tvProxyName.text = host
            } else {
                binding.llProxyCheck.visibility = View.GONE
            }

        } else {
            // Any product type other than "proxy_ip" is treated as a cloud-phone order, so every
            // proxy row is hidden.
            binding.tvTitleProxyQuality.visibility = View.GONE
            binding.tvTitleProxyType.visibility = View.GONE
            binding.tvTitleProxyAddress.visibility = View.GONE
            binding.tvProxyQuality.visibility = View.GONE
            binding.tvProxyType.visibility = View.GONE
            binding.llProxyCheck.visibility = View.GONE
            binding.tvTitleOsVersion.visibility = View.VISIBLE
            binding.tvOsVersion.visibility = View.VISIBLE
            if (!instances.isNullOrEmpty()) {
                binding.llInstanceCheck.visibility = View.VISIBLE
                // Instance codes are joined with commas the same way as the proxy hosts.
                var instanceCodes = instances[0].instanceCode
                for (i in 1 until instances.size) {
                    instanceCodes += "," + instances[i].instanceCode
                }
                binding.tvInstanceCode.text = instanceCodes
            } else {
                binding.llInstanceCheck.visibility = View.GONE
            }
        }
        // Only "CNY" gets the yuan sign; any other currency, including an empty one, is shown as
        // US$.
        val coinSymbol = if (response.currency == "CNY") "¥" else "US$"
        binding.tvCoinSymbol.text = coinSymbol
        binding.tvTitlePrice.text = payPrice
        binding.tvTipStatus.text = response.orderStatusLabel
        binding.tvOrderCode.text = response.orderNo
        binding.tvOrderTime.text = TimeUtil.LongToDateTime(response.createTime)
        binding.tvDealType.text = resources.getString(OrderUtils.getDealType(response.bizType))
        binding.tvGoodsName.text = response.skuName
        binding.tvPrice.text = coinSymbol + payPrice
        binding.tvGoodsType.text = OrderUtils.getProductType(this, response.productType)
        binding.tvProxyQuality.text = response.spuName
        binding.tvProxyType.text = response.ipTypeLabel
        binding.tvPayMode.text = response.payModeName
        // This check runs after both branches above and decides the OS-version visibility, so it
        // overrides what they set, even for proxy orders.
        if (response.bizType == "subscribe") {
            binding.tvOsVersion.text = response.osVersion
            binding.tvTitleOsVersion.visibility = View.VISIBLE
            binding.tvOsVersion.visibility = View.VISIBLE
        } else {
            binding.tvTitleOsVersion.visibility = View.GONE
            binding.tvOsVersion.visibility = View.GONE
        }
        // Shows the count as allocated over total, e.g. 2 of 5 gives "2/5".
        val instanceCount = skuBean.allocatedInstanceCount.toString() + "/" + skuBean.totalInstanceCount
        binding.tvCount.text = instanceCount
    }

    private fun createOrderModel(): OrderModel =
        ViewModelProvider(
            this,
            TransactionViewModelFactory(this)
        )[OrderModel::class.java]

}
