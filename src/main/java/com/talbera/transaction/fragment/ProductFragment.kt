package com.talbera.transaction.fragment

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.global.GlobalData
import com.talbera.bizlibrary.fragment.BaseViewBindingFragment
import com.talbera.basic.bean.PlaceOrderBean
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.bean.PayRequestBean
import com.talbera.transaction.bean.SkuItemBean
import com.talbera.transaction.helper.PayHelper
import com.talbera.transaction.activity.ProductActivity
import com.talbera.transaction.biz.transaction.AgreementDelegate
import com.talbera.transaction.biz.transaction.AttributeDelegate
import com.talbera.transaction.biz.transaction.GoodsCountDelegate
import com.talbera.transaction.biz.transaction.GoodsSelectDelegate
import com.talbera.transaction.biz.transaction.PaymentBarDelegate
import com.talbera.transaction.biz.transaction.ProductHost
import com.talbera.transaction.biz.transaction.ProductPageContext
import com.talbera.transaction.databinding.TransactionFragmentProductBinding
import com.talbera.transaction.datasource.TransactionDataSourceImpl
import com.talbera.transaction.listener.ProductCoordinator
import kotlinx.coroutines.launch

/** The checkout page: the first product for the deal, its attributes and SKUs, quantity, the calculated price, pay mode and pay. */
class ProductFragment : BaseViewBindingFragment<TransactionFragmentProductBinding>(), ProductHost, ProductCoordinator {
    private val dataSource = TransactionDataSourceImpl()
    private val context = ProductPageContext()
    private val paymentBar = PaymentBarDelegate(this) { pay() }
    private val goodsCount = GoodsCountDelegate(this, this)
    private val goodsSelect = GoodsSelectDelegate(this, this, paymentBar, goodsCount)
    private val attribute = AttributeDelegate(this)
    private val delegates = listOf(AgreementDelegate(this), attribute, goodsCount, goodsSelect, paymentBar)

    override fun getViewBinding() = TransactionFragmentProductBinding.inflate(layoutInflater)
    override fun binding() = mBinding
    override fun fragment() = this
    override fun transactionActivity() = activity as? ProductActivity
    override fun pageContext() = context

    /** The proxy IPs being renewed (launchRenewIp), else empty. */
    @Suppress("UNCHECKED_CAST")
    private fun proxyIps() = (activity?.intent?.getSerializableExtra("proxy_ip_list") as? List<ProxyIpBean>).orEmpty()

    private fun instanceId() =
        if (transactionActivity()?.dealType() == "subscribe" || proxyIps().isNotEmpty()) 0L else GlobalData.selectInstanceList.firstOrNull()?.instanceId ?: 0L

    override fun initView() {
        delegates.forEach { it.init() }
        goodsCount.attachIfSubscribe()
        val dealType = transactionActivity()?.dealType() ?: "subscribe"
        val spuId = requireActivity().intent.getLongExtra("spu_id", 0L)
        fun loadDetail(spuId: Long) = lifecycleScope.launch {
            requestApi({ _, msg -> ToastHelper.show(msg) }, { detail, _ ->
                detail ?: return@requestApi
                context.productDetail = detail
                attribute.bindAttributes(detail)
                goodsSelect.setSkuList(detail.skuList)
            }) { dataSource.fetchSpuDetail(spuId, dealType, requireActivity().intent.getStringExtra("ip_type").orEmpty(), instanceId()) }
        }
        lifecycleScope.launch {
            if (spuId != 0L) loadDetail(spuId)
            else requestApi({ _, msg -> ToastHelper.show(msg) }, { list, _ ->
                loadDetail(list?.firstOrNull()?.spuId ?: return@requestApi)
            }) { dataSource.fetchInstanceProducts(dealType, instanceId(), "cloud_phone", 0) }
            requestApi({ _, msg -> ToastHelper.show(msg) }, { modes, _ -> paymentBar.setPayModes(modes.orEmpty()) }) { dataSource.fetchTypeList() }
        }
    }

    private fun pay() {
        val goods = context.selectedGoods()[context.productDetail().spuId] ?: return
        val payMode = context.payMode() ?: return
        val dealType = transactionActivity()?.dealType() ?: "subscribe"
        val request = PayRequestBean(payMode, dealType, listOf(SkuItemBean(goods.skuId, count(), "")),
            if (dealType == "subscribe" || proxyIps().isNotEmpty()) emptyList() else GlobalData.selectInstanceList.map { it.instanceId },
            paymentBar.price?.payPrice ?: 0, proxyIps().map { it.proxyIpId })
        PayHelper.getInstance(object : PayHelper.PayCallback {
            override fun onPaySuccess(purchaseType: String, response: PlaceOrderBean) {
                ToastHelper.show(getString(R.string.transaction_payment_success))
                activity?.finish()
            }

            override fun onPayError(payModeCode: String, message: String, logStr: String) = ToastHelper.show(message)
        }).startPay(requireActivity(), request)
    }

    private fun count() = if (transactionActivity()?.dealType() == "subscribe") context.goodsCount()
        else proxyIps().size.takeIf { it > 0 } ?: GlobalData.selectInstanceList.size

    override fun initObserver() = Unit

    override fun calculatePrice() {
        val goods = context.selectedGoods()[context.productDetail().spuId] ?: return
        lifecycleScope.launch {
            requestApi({ _, msg -> ToastHelper.show(msg) }, { price, _ ->
                paymentBar.price = price
                paymentBar.updatePaymentBar()
            }) { dataSource.calculatePrice(goods.skuId, count()) }
        }
    }

    override fun onDestroyView() {
        delegates.forEach { it.release() }
        super.onDestroyView()
    }
}
