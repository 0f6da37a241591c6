/*
 * Lists the cloud phones of one order and lets the user copy all of their instance codes at once.
 * On start, it loads the order given by the intent's id through OrderModel. Only the first item's
 * instances are shown. When the order loads, the list and the bottom bar with the allocated count
 * and copy button are filled. An empty result or an error hides the bar and shows a failure tip.
 */
package com.talbera.transaction.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import com.talbera.basic.R
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.databinding.TransactionActivityOrderInstanceBinding
import com.talbera.transaction.viewmodel.OrderModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory

class OrderInstanceActivity : BaseTitleActivity() {

    private lateinit var binding: TransactionActivityOrderInstanceBinding
    private lateinit var adapter: BaseRvAdapter2<com.talbera.basic.bean.InstanceBean>
    /**
     * Holds the comma-joined instance codes from the last load; the copy button reads it.
     */
    private var copiedCodes: String = ""
    private var orderId: Long = 0
    private val viewModelLazy: Lazy<OrderModel> = lazy { createOrderModel() }

    override fun getContentLayout(): View {
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // getContentLayout reads this lateinit binding, so it is assigned before the base onCreate
        // runs.
        binding = TransactionActivityOrderInstanceBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.basic_cloud_phone)
        orderId = intent.getLongExtra("order_id", 0)
        initView()
        observeViewModel()
        // Loads once when the screen opens; this screen has no refresh path of its own.
        getOrderModel().loadOrderDetail(orderId)
    }

    private fun initView() {
        binding.rvList.setHasFixedSize(true)
        binding.rvList.itemAnimator = DefaultItemAnimator()
        adapter = OrderInstanceAdapter()
        binding.rvList.adapter = adapter

        binding.tvCopy.setOnFilterFastClickListener { //复制实例编号
            // Copies only when the last load produced at least one code; otherwise it shows the
            // empty-copy tip.
            if (!TextUtils.isEmpty(copiedCodes)) {
                val clipData = ClipData.newPlainText("text", copiedCodes)
                val clipboardManager =
                    getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(clipData)
                ToastHelper.show(resources.getString(com.talbera.basic.R.string.basic_copy_success))
            } else {
                ToastHelper.show(resources.getString(com.talbera.basic.R.string.basic_copy_empty))
            }
        }
    }

    private fun getOrderModel() = viewModelLazy.value

    private fun observeViewModel() {
        with(getOrderModel()) {
            orderDetail.observe(this@OrderInstanceActivity, EventObserver {
                // Only the first item's instances are listed; an empty items list counts as no instances.
                val instances = it.second.items.firstOrNull()?.instances
                if (!instances.isNullOrEmpty()) {
                    adapter.setData(instances)

                    val codes = StringBuilder()
                    // Instances with an empty code are skipped, yet they still count toward the
                    // allocated number below.
                    for (bean in instances) {
                        if (!TextUtils.isEmpty(bean.instanceCode)) {
                            codes.append(bean.instanceCode)
                            codes.append(",")
                        }
                    }
                    // Drops the trailing comma, e.g. codes "A1", "" and "B2" build "A1,B2," and
                    // become "A1,B2". If every code is empty, the builder stays empty and so does
                    // copiedCodes.
                    copiedCodes =
                        if (codes.length > 1) codes.deleteCharAt(codes.length - 1).toString() else codes.toString()
                    // The copy button is hidden when no instance has a code, even though the list
                    // is shown.
                    binding.tvCopy.visibility =
                        if (TextUtils.isEmpty(copiedCodes)) View.GONE else View.VISIBLE
                    binding.tvAssignmentCount.text =
                        String.format(
                            resources.getString(com.talbera.transaction.R.string.transaction_cloud_phones_success_allocated),
                            instances.size
                        )
                    binding.llBottomBar.visibility = View.VISIBLE
                } else {
                    // An order with no instances is shown as a failure with the empty-cloud-phone
                    // text, not as an empty list.
                    loadFail(
                        tipStr = resources.getString(com.talbera.transaction.R.string.transaction_cloud_phone_empty)
                    )
                    binding.llBottomBar.visibility = View.GONE
                }
            })
            orderDetailError.observe(this@OrderInstanceActivity, EventObserver {
                loadFail(tipStr = it.second)
                // The bottom bar is hidden on error, so a bar left from an earlier success does
                // not stay on screen.
                binding.llBottomBar.visibility = View.GONE
            })
        }
    }

    private fun createOrderModel(): OrderModel =
        ViewModelProvider(
            this,
            TransactionViewModelFactory(this)
        )[OrderModel::class.java]

}
