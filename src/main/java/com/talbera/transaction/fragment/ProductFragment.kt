/*
 * Drives a checkout: it loads either one SPU's detail (when the intent carries spu_id) or the deal
 * type's product list, plus the pay modes, and feeds them to five delegates that share one
 * ProductPageContext. The delegates call back through ProductHost and ProductCoordinator.
 * calculatePrice fetches the price for the chosen SKU and count, and reloads the best coupon only
 * when the SKU has changed. The coupon row follows context.coupon, which the picker can replace
 * through LiveDataBus. pay builds one PayRequestBean from the context, the price less the coupon,
 * and the renewed instances or proxies.
 */
package com.talbera.transaction.fragment

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.bean.CouponBean
import com.talbera.basic.bean.ProductBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.report.AmountUtils
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.bizlibrary.utils.LiveDataBusKeys
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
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
import com.talbera.transaction.widget.ProductSelectPagerHost
import kotlinx.coroutines.launch

/** The checkout page: the products for the deal (the first chosen), the chosen one's attributes and SKUs, quantity, the calculated
 * price, the coupon (var_coupon), pay mode and pay. */
class ProductFragment : BaseViewBindingFragment<TransactionFragmentProductBinding>(), ProductHost, ProductCoordinator,
    ProductSelectPagerHost.Callback {
    private val dataSource = TransactionDataSourceImpl()
    /**
     * Holds the shared state (detail, chosen goods, count, pay mode, coupon), which the delegates
     * reach through pageContext().
     */
    private val context = ProductPageContext()
    /**
     * The bar's pay action calls pay().
     */
    private val paymentBar = PaymentBarDelegate(this) { pay() }
    private val goodsCount = GoodsCountDelegate(this, this)
    private val goodsSelect = GoodsSelectDelegate(this, this, paymentBar, goodsCount)
    private val attribute = AttributeDelegate(this)
    /**
     * init runs in this order from initView, and release runs in the same order from
     * onDestroyView.
     */
    private val delegates = listOf(AgreementDelegate(this), attribute, goodsCount, goodsSelect, paymentBar)

    override fun getViewBinding() = TransactionFragmentProductBinding.inflate(layoutInflater)
    override fun binding() = mBinding
    override fun fragment() = this
    override fun transactionActivity() = activity as? ProductActivity
    override fun pageContext() = context
    /**
     * Stays 0 until a product is chosen; onProductClicked compares against it to ignore a repeat
     * tap.
     */
    override var selectedSpuId = 0L
    /**
     * The SKU that the current coupon was looked up for. The coupon picker is opened for it, and
     * calculatePrice reloads the coupon only when the chosen SKU differs.
     */
    private var couponSkuId = 0L

    /** The proxy IPs being renewed (launchRenewIp), else empty. */
    @Suppress("UNCHECKED_CAST")
    private fun proxyIps() = (activity?.intent?.getSerializableExtra("proxy_ip_list") as? List<ProxyIpBean>).orEmpty()

    /**
     * Gives 0 for subscriptions and proxy renewals. Otherwise it gives the first selected
     * instance's id, or 0 when none is selected.
     */
    private fun instanceId() =
        if (transactionActivity()?.dealType() == "subscribe" || proxyIps().isNotEmpty()) 0L else GlobalData.selectInstanceList.firstOrNull()?.instanceId ?: 0L

    override fun initView() {
        // The delegates are initialised before the requests below can deliver data to them.
        delegates.forEach { it.init() }
        goodsCount.attachIfSubscribe()
        // Falls back to subscribe when the activity is not a ProductActivity.
        val dealType = transactionActivity()?.dealType() ?: "subscribe"
        val spuId = requireActivity().intent.getLongExtra("spu_id", 0L)
        mBinding.productSelectHost.setCallback(this)
        mBinding.rlCoupon.setOnFilterFastClickListener {
            GlobalJumpUtil.launchCouponSelect(requireActivity(), couponSkuId, context.coupon)
        }
        // With spu_id, the detail is loaded at once in its own coroutine; without it, the product
        // list is fetched for the select host. Pay modes are requested in either case.
        lifecycleScope.launch {
            if (spuId != 0L) loadDetail(spuId)
            else requestApi({ _, msg -> ToastHelper.show(msg) }, { list, _ ->
                mBinding.productSelectHost.bindProducts(list.orEmpty())
            }) { dataSource.fetchInstanceProducts(dealType, instanceId(), "cloud_phone", 0) }
            requestApi({ _, msg -> ToastHelper.show(msg) }, { modes, _ -> paymentBar.setPayModes(modes.orEmpty()) }) { dataSource.fetchTypeList() }
        }
    }

    private fun loadDetail(spuId: Long) = lifecycleScope.launch {
        requestApi({ _, msg -> ToastHelper.show(msg) }, { detail, _ ->
            detail ?: return@requestApi
            // Stored first so that pay and calculatePrice, which read productDetail() from the
            // context, use this SPU.
            context.productDetail = detail
            attribute.bindAttributes(detail)
            goodsSelect.setSkuList(detail.skuList)
        }) { dataSource.fetchSpuDetail(spuId, transactionActivity()?.dealType() ?: "subscribe",
            requireActivity().intent.getStringExtra("ip_type").orEmpty(), instanceId()) }
    }

    override fun onProductClicked(position: Int, product: ProductBean) {
        // A tap on the product already chosen reloads nothing.
        if (product.spuId == selectedSpuId) return
        onProductChosen(product)
        // onProductChosen does not refresh the host's highlight, so the tap path refreshes it
        // here.
        mBinding.productSelectHost.updateSelection()
    }

    override fun onProductChosen(product: ProductBean) {
        selectedSpuId = product.spuId
        loadDetail(product.spuId)
    }

    /** With var_coupon on, the best coupon for the SKU (none when the server has none); the picker may change it. */
    private fun loadBestCoupon(skuId: Long) {
        // The SKU is recorded and the old coupon dropped before the flag check. So with var_coupon
        // off, the coupon stays null and no discount applies.
        couponSkuId = skuId
        context.coupon = null
        if (!resources.getBoolean(com.app.biz_variety.R.bool.var_coupon)) return
        mBinding.rlCoupon.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Request failures are ignored. A null coupon from the server shows the unused text.
            requestApi({ _, _ -> }, { coupon, _ ->
                context.coupon = coupon
                showCoupon()
            }) { dataSource.fetchGoodsInfo(skuId) }
        }
    }

    private fun showCoupon() {
        // When there is no price yet, the discount is worked out from 0.
        val off = context.couponOff(paymentBar.price?.payPrice ?: 0)
        mBinding.tvCoupon.text = context.coupon?.let { "${it.couponName}  -¥${AmountUtils.fen2yuan(off)}" }
            ?: getString(R.string.transaction_coupon_unused)
        // The bar is refreshed after every coupon or price change.
        paymentBar.updatePaymentBar()
    }

    private fun pay() {
        // Nothing happens until a SKU is chosen for the current SPU and a pay mode is set.
        val goods = context.selectedGoods()[context.productDetail().spuId] ?: return
        val payMode = context.payMode() ?: return
        val dealType = transactionActivity()?.dealType() ?: "subscribe"
        // Instance ids are sent only when the deal is neither a subscription nor a proxy renewal.
        // The amount is payPrice minus its coupon discount, e.g. 1000 − 200 = 800, and 0 when
        // there is no price. A couponId of 0 means no coupon.
        val request = PayRequestBean(payMode, dealType, listOf(SkuItemBean(goods.skuId, count(), "")),
            if (dealType == "subscribe" || proxyIps().isNotEmpty()) emptyList() else GlobalData.selectInstanceList.map { it.instanceId },
            paymentBar.price?.payPrice?.let { it - context.couponOff(it) } ?: 0, proxyIps().map { it.proxyIpId }, context.coupon?.couponId ?: 0)
        PayHelper.getInstance(object : PayHelper.PayCallback {
            // A paid order shows a toast and closes the activity.
            override fun onPaySuccess(purchaseType: String, response: PlaceOrderBean) {
                ToastHelper.show(getString(R.string.transaction_payment_success))
                activity?.finish()
            }

            override fun onPayError(payModeCode: String, message: String, logStr: String) = ToastHelper.show(message)
        }).startPay(requireActivity(), request)
    }

    /**
     * A subscription uses the chosen count. Otherwise it uses the number of proxies renewed, or,
     * when there are none, the number of selected instances (e.g. 0 proxies and 2 instances give
     * 2).
     */
    private fun count() = if (transactionActivity()?.dealType() == "subscribe") context.goodsCount()
        else proxyIps().size.takeIf { it > 0 } ?: GlobalData.selectInstanceList.size

    /**
     * The picker's choice replaces the coupon, and a null result clears it. The observer is tied
     * to viewLifecycleOwner, so it stops with the view.
     */
    override fun initObserver() = LiveDataBus.get().with(LiveDataBusKeys.PURPOSE_SELECT_COUPON).observe(viewLifecycleOwner) {
        context.coupon = it as CouponBean?
        showCoupon()
    }

    override fun calculatePrice() {
        // When the current SPU has no chosen SKU, no request is made.
        val goods = context.selectedGoods()[context.productDetail().spuId] ?: return
        lifecycleScope.launch {
            requestApi({ _, msg -> ToastHelper.show(msg) }, { price, _ ->
                paymentBar.price = price
                // Only a new SKU resets the coupon: loadBestCoupon clears it and fetches again. A
                // repeat call for the same SKU, such as after a new count, keeps the coupon and
                // just recomputes its discount.
                if (goods.skuId != couponSkuId) loadBestCoupon(goods.skuId)
                showCoupon()
            }) { dataSource.calculatePrice(goods.skuId, count()) }
        }
    }

    override fun onDestroyView() {
        delegates.forEach { it.release() }
        super.onDestroyView()
    }
}
