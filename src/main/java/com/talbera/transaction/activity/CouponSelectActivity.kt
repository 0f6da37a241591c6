/*
 * Shows the coupons available for one goods item and lets the user pick one, keeping the choice in
 * selectedCoupon. The list comes from CouponSelectModel through couponListData, with errors and
 * loading state on their own LiveData. Each list item reads the current choice through
 * getSelectedCouponId. The choice, or null, is posted to the select_coupon LiveDataBus channel in
 * onDestroy, so it is delivered whether the page closes through the confirm button or any other
 * way.
 */
package com.talbera.transaction.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.bean.CouponBean
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.transaction.adapter.CouponItem
import com.talbera.transaction.databinding.TransactionActivityCouponSelectBinding
import com.talbera.transaction.viewmodel.CouponSelectModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory

class CouponSelectActivity : BaseTitleActivity() {
    private lateinit var viewBinding: TransactionActivityCouponSelectBinding
    private var selectedCoupon: CouponBean? = null
    private var goodsId = 0L
    private var adapter: BaseRvAdapter2<CouponBean>? = null
    /**
     * A Lazy holder rather than a delegate; getViewModel reads value, so the ViewModel is only
     * built on the first call.
     */
    private val viewModel = lazy { createViewModel(this) }

    private fun initView() {
        // Only pull-to-refresh is used; each refresh reloads coupons for the same goodsId.
        viewBinding.refreshLayout.setEnableLoadMore(false)
        viewBinding.refreshLayout.setOnRefreshListener {
            clickRefresh()
        }

        viewBinding.tvConfirm.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(view: View) {
                // Confirm only closes the page; the selection itself goes out in onDestroy.
                finish()
            }
        })
    }

    private fun getViewModel(): CouponSelectModel {
        return viewModel.value
    }

    override fun clickRefresh() {
        getViewModel().loadCoupons(goodsId)
    }

    override fun getContentLayout(): View {
        return viewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding is inflated before super.onCreate so that getContentLayout has a root to
        // return if the base class asks for it there.
        viewBinding = TransactionActivityCouponSelectBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(com.talbera.basic.R.string.basic_coupon)
        initAdapter()
        initView()
        observeViewModel()
        // Extras are read after the observers are set up but before the first load; a missing
        // goods_id yields 0.
        goodsId = intent.getLongExtra("goods_id", 0)
        selectedCoupon = intent.getSerializableExtra("coupon_bean") as CouponBean?
        getViewModel().loadCoupons(goodsId)
    }

    private fun initAdapter() {
        adapter = object : BaseRvAdapter2<CouponBean>(null) {
            override fun onCreateItem(viewType: Int) = CouponItem(object : CouponItem.ItemCallback {
                override fun onCouponUse(model: CouponBean?) {
                }

                override fun getSelectedCouponId(): Long {
                    // 0 stands for no selection here.
                    return selectedCoupon?.couponId ?: 0
                }

                override fun onCouponSelect(couponBean: CouponBean?) {
                    selectedCoupon = couponBean
                    // Every item is rebound so that each one re-reads getSelectedCouponId after
                    // the choice changes.
                    notifyDataSetChanged()
                }

            })
        }
        viewBinding.rvList.adapter = adapter
    }

    private fun observeViewModel() {
        getViewModel().run {
            couponListData().observe(this@CouponSelectActivity, EventObserver { couponList ->
                if (adapter == null) {
                    return@EventObserver
                }
                // An empty list also hides confirm and drops any preselected coupon, and the
                // refresh indicator is stopped before returning.
                if (couponList.isEmpty()) {
                    loadEmpty(R.mipmap.base_ic_status_empty, resources.getString(com.talbera.transaction.R.string.transaction_no_coupons_now))
                    viewBinding.tvConfirm.visibility = View.GONE
                    selectedCoupon = null
                    viewBinding.refreshLayout.finishRefresh(true)
                   return@EventObserver
                }
                // 没有可用的优惠券时清除选中项
                if (couponList.none { !arrayOf("unavl", "exp").contains(it.couponStatus) }) {
                    selectedCoupon = null
                }
                viewBinding.tvConfirm.visibility = View.VISIBLE
                adapter?.setData(couponList)

                viewBinding.refreshLayout.finishRefresh(true)
                loadSuccess()
            })
            errorData().observe(this@CouponSelectActivity, EventObserver {
                viewBinding.refreshLayout.finishRefresh(false)
                loadFail(tipStr = it)
            })
            loadingLiveData.observe(this@CouponSelectActivity, EventObserver {
                if (it) {
                    this@CouponSelectActivity.startLoad()
                } else {
                    this@CouponSelectActivity.endLoad()
                }
            })
        }
    }

    private fun createViewModel(activity: CouponSelectActivity) = ViewModelProvider(activity, TransactionViewModelFactory(activity)).get(CouponSelectModel::class.java)

    override fun onDestroy() {
        // Posted even when null, so listeners also learn that nothing is selected.
        LiveDataBus.get().with("select_coupon").postValue(selectedCoupon)
        super.onDestroy()
    }
}
