/*
 * Runs the order-then-pay flow. startPay checks the wallet app for the chosen channel, submits the
 * order on an IO coroutine, and passes the returned order's channel code and payload to
 * PayController. Results come back through PayController's listener and are forwarded, together
 * with the order, to the PayCallback held in the companion. Each getInstance call replaces that
 * callback, so the caller should get the instance with its callback right before startPay.
 */
package com.talbera.transaction.helper

import android.app.Activity
import android.text.TextUtils
import com.talbera.basic.R
import com.talbera.basic.bean.PlaceOrderBean
import com.talbera.basic.data.network.flow.requestApi
import com.talbera.basic.utils.PayUtils
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.bean.PayRequestBean
import com.talbera.transaction.datasource.PayDataSourceImpl
import com.talbera.transaction.listener.PaymentListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PayHelper private constructor() {

    companion object {
        private var instance: PayHelper? = null
        /**
         * Static, so it is shared by every caller and holds only the callback from the latest
         * getInstance call.
         */
        private var callback: PayCallback? = null
        fun getInstance(itemCallback: PayCallback?): PayHelper {
            if (instance == null) {
                instance = PayHelper()
            }
            callback = itemCallback
            return instance!!
        }
    }

    private fun callPaySDK(activity: Activity, response: PlaceOrderBean) {
        Clog.d("payLogic", "callPaySDK response.priceDiff :" + response.priceDiff)

        // A priceDiff of 1 shows a toast that the amount changed, but payment still goes ahead.
        if (response.priceDiff == 1) {
            ToastHelper.show(activity.getString(com.talbera.transaction.R.string.transaction_payment_amount_changed))
        }
        Clog.d("payLogic", "下单成功，拉起支付")

        val paymentHelper = PayController.getInstance()
        // A fresh listener is registered for each order, so a success carries this specific order
        // back to the callback.
        paymentHelper.setListener(object : PaymentListener {
            override fun onPaySuccess(payModeCode: String) {
                callback?.onPaySuccess(payModeCode, response)
            }

            override fun onPayError(payModeCode: String, message: String, logStr: String) {
                callback?.onPayError(payModeCode, message, logStr)
            }
        })
        paymentHelper.payment(
            activity,
            response.payChannelCode,
            response.payContent
        )
    }

    private fun ioScope() = CoroutineScope(Dispatchers.IO)
    /**
     * Switches to the main thread, because the callbacks and callPaySDK touch the activity and
     * show UI.
     */
    private fun launchMain(block: suspend () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            block()
        }
    }

    fun startPay(activity: Activity, payRequestBean: PayRequestBean) {
        Clog.d("payLogic", "PayHelper startPay")

        //先检查是否安装支付宝/微信
        val payType = PayUtils.getPayType(activity, payRequestBean.payChannelCode)
        // An empty result from PayUtils.getPayType for the Alipay or WeChat channel stops with a
        // not-installed error before any order is submitted; other channels skip this check.
        if ("alipay_app" == payRequestBean.payChannelCode
            && TextUtils.isEmpty(payType)
        ) {
            val errorMessage: String =
                activity.resources.getString(R.string.basic_alipay_not_installed)
            callback?.onPayError(payRequestBean.payChannelCode, errorMessage, "uninstalled")
            return
        }
        if ("wx_app" == payRequestBean.payChannelCode
            && TextUtils.isEmpty(payType)
        ) {
            val errorMessage: String =
                activity.resources.getString(R.string.basic_wechat_not_installed)
            callback?.onPayError(payRequestBean.payChannelCode, errorMessage, "uninstalled")
            return
        }
        // 下单成功后，拉起支付
        ioScope().launch {
            // Both the error and response handlers hop to the main thread. A null order in the
            // response is reported as an order-data error with the server message as the log
            // string.
            requestApi(
                errorBlock = { _, msg ->
                    launchMain {
                        callback?.onPayError(payRequestBean.payChannelCode, msg.orEmpty(), msg.orEmpty())
                    }
                },
                responseCallback = { data: PlaceOrderBean?, msg: String ->
                    launchMain {
                        if (data == null) {
                            callback?.onPayError(payRequestBean.payChannelCode,
                                activity.getString(com.talbera.transaction.R.string.transaction_order_data_error), msg)
                        } else {
                            callPaySDK(activity, data)
                        }
                    }
                },
                completion = {
                    Clog.d("payLogic", "PayHelper startPay failed:" + payRequestBean.payChannelCode)
                }
            ) { PayDataSourceImpl().submitPay(payRequestBean) }
        }
    }

    /**
     * Implemented by whoever calls getInstance; onPaySuccess receives the channel code and the
     * placed order.
     */
    interface PayCallback {
        fun onPaySuccess(purchaseType: String, response: PlaceOrderBean)
        fun onPayError(payModeCode: String, message: String, logStr: String)
    }

}
