/*
 * Sends a payment payload from the server to the matching pay SDK or web flow and reports the
 * outcome to one registered PaymentListener. A caller sets the listener first, then calls payment
 * with a channel code. Alipay runs on an IO thread inside a main-thread coroutine scope that lives
 * as long as the singleton. WeChat builds and sends its request synchronously, and the overseas
 * channel opens a web page. For WeChat and overseas, success only means the request was handed
 * off.
 */
package com.talbera.transaction.helper

import android.app.Activity
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.talbera.basic.AppBuildConfig
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.libutil.commonutil.Clog
import com.talbera.transaction.R
import com.talbera.transaction.listener.PaymentListener
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLDecoder

class PayController private constructor() {

    companion object {
        /**
         * A lazily created shared instance; each setListener call replaces the listener, so only
         * the most recent caller receives results.
         */
        private var instance: PayController? = null
        fun getInstance(): PayController {
            if (instance == null) {
                instance = PayController()
            }
            return instance!!
        }
    }

    private var listener: PaymentListener? = null
    /**
     * Main.immediate runs code up to the first suspension without re-dispatching when already on
     * the main thread. SupervisorJob keeps one failed launch from cancelling the scope, so later
     * payments can still start.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    fun setListener(listener: PaymentListener?) {
        this.listener = listener
    }

    /**
     * 拉起支付
     */
    fun payment(activity: Activity, payChannelCode: String?, payContent: String) {
        Clog.d("payLogic", "PayController 拉起支付:" + payContent)
        Clog.d("payLogic", "PayController payChannelCode:" + payChannelCode)
        // Logs a URL-decoded copy of the payload; if decoding throws, for example on a malformed
        // percent escape, the raw payload is logged instead.
        Clog.d(
            "payLogic",
            "PayController URLDecoder:" + runCatching { URLDecoder.decode(payContent, "UTF-8") }.getOrDefault(payContent)
        )

        // Channel codes are compared exactly; a null or unknown code reports an error with an
        // empty channel string.
        if ("alipay_app" == payChannelCode) {//支付宝
            payWithAlipay(activity, payChannelCode, payContent)
        } else if ("wx_app" == payChannelCode) {//微信支付
            payWithWechat(activity, payChannelCode, payContent)
        } else if ("payermax" == payChannelCode) {//海外
            payWithOverseas(activity, payChannelCode, payContent)
        }else{
            listener?.onPayError(payChannelCode.orEmpty() , activity.resources.getString(R.string.transaction_payment_fail), "pay mode code null")
        }
    }

    /**
     * 支付宝支付
     */
    private fun payWithAlipay(
        activity: Activity,
        pay_mode_code: String,
        pay_content: String
    ) {
        Clog.d("payLogic", "PayController aliPayForSDK")
        // The listener gets an error here, so the caller is not left waiting when the activity is
        // finishing or destroyed.
        if (isActivityUnusable(activity)) {
            listener?.onPayError(
                pay_mode_code,
                activity.resources.getString(R.string.transaction_payment_fail),
                "unusable Activity"
            )
            return
        }
        scope.launch {
            try {
                // payV2 blocks until the Alipay flow returns, so it runs on the IO dispatcher;
                // passing true asks the SDK to show its loading UI.
                val aliPayResult = withContext(Dispatchers.IO) {
                    val alipay = PayTask(activity)
                    val aliyunPaymentResult = alipay.payV2(pay_content, true)
                    AliPayResult(aliyunPaymentResult)
                }

                Clog.d(
                    "payLogic", "PayController onNext resultStatus:" +
                            aliPayResult.resultStatus
                )
                Clog.d(
                    "payLogic", "PayController onNext result:" +
                            aliPayResult.result
                )
                Clog.d(
                    "payLogic", "PayController onNext memo:" +
                            aliPayResult.memo
                )
                // Only the status string "9000" counts as success. Any other status goes to the
                // error branch, with the status and raw result joined by a colon as the log
                // string.
                if ("9000" == aliPayResult.resultStatus) {
                    Clog.d("payLogic", "AliPayResult 9000 == result.resultStatus")
                    listener?.onPaySuccess(pay_mode_code)
                } else {
                    // The SDK's memo is used as the user-facing message when non-empty; otherwise
                    // the generic failure text is used.
                    if (!TextUtils.isEmpty(aliPayResult.memo) && listener != null) {
                        listener?.onPayError(
                            pay_mode_code, aliPayResult.memo,
                            aliPayResult.resultStatus + ":" + aliPayResult.result
                        )
                    } else {
                        listener?.onPayError(
                            pay_mode_code,
                            activity.resources.getString(R.string.transaction_payment_fail),
                            aliPayResult.resultStatus + ":" + aliPayResult.result
                        )
                    }
                }
            } catch (e: Throwable) {
                // Any Throwable from the IO block or the result handling ends here and is reported
                // with the generic failure text.
                Clog.d("payLogic", e.message)
                val errorMessage = e.message
                listener?.onPayError(
                    pay_mode_code, activity.resources.getString(R.string.transaction_payment_fail), errorMessage ?: "unknown error"
                )
            }
        }

    }

    /**
     * 海外支付
     */
    private fun payWithOverseas(
        activity: Activity,
        pay_mode_code: String,
        pay_content: String
    ) {
        // Unlike the Alipay path, an unusable activity returns here without notifying the
        // listener.
        if (isActivityUnusable(activity)) {
            return
        }
        // Success is reported as soon as the web page is launched; the actual payment result is
        // not observed here.
        GlobalJumpUtil.launchWeb(activity, pay_mode_code, pay_content, "overseasPay")
        listener?.onPaySuccess(pay_mode_code)
    }

    /**
     * 微信支付
     */
    private fun payWithWechat(
        activity: Activity,
        pay_mode_code: String,
        pay_content: String
    ) {
        if (isActivityUnusable(activity)) {
            return
        }
        Clog.d("payLogic", "微信支付")
        // Stays false unless sendReq runs and returns true, so a missing request leads to the
        // error branch at the end.
        var sendReqResult = false
        val msgApi: IWXAPI = WXAPIFactory.createWXAPI(
            activity,
            AppBuildConfig.WECHAT_APP_ID, false
        )
        var request: BaseReq? = null
        try {
            val jsonObject = JsonParser().parse(pay_content).asJsonObject
            // A non-empty pre_entrustweb_id selects a business web view request instead of a
            // direct pay request, and the id is passed on as the only query entry.
            if (jsonObject["pre_entrustweb_id"] != null
                && !TextUtils.isEmpty(jsonObject["pre_entrustweb_id"].asString)
            ) {
                val businessRequest =
                    WXOpenBusinessWebview.Req()
                businessRequest.businessType = 12
                val map = HashMap<String, String>()
                map["pre_entrustweb_id"] = jsonObject["pre_entrustweb_id"].asString
                businessRequest.queryInfo = map
                request =
                    businessRequest
                Clog.d("payLogic", "request = WXOpenBusinessWebview.Req()")
            } else {
                // A direct pay needs every field read below; a missing key yields null, and
                // calling asString on it throws into the catch below.
                val params = PayReq()
                params.appId = AppBuildConfig.WECHAT_APP_ID
                Clog.d("payLogic", "appId:" + params.appId)
                params.partnerId = jsonObject["partnerId"].asString
                Clog.d("payLogic", "partnerId:" + params.partnerId)
                params.prepayId = jsonObject["prepayId"].asString
                Clog.d("payLogic", "prepayId:" + params.prepayId)
                params.nonceStr = jsonObject["nonceStr"].asString
                Clog.d("payLogic", "nonceStr:" + params.nonceStr)
                params.timeStamp = jsonObject["timeStamp"].asString
                Clog.d("payLogic", "timeStamp:" + params.timeStamp)
                params.packageValue = jsonObject["packageValue"].asString
                Clog.d("payLogic", "packageValue:" + params.packageValue)
                params.sign = jsonObject["sign"].asString
                Clog.d("payLogic", "sign:" + params.sign)
                request =
                    params
                Clog.d("payLogic", "request = PayReq()")
            }
        } catch (e: Exception) {
            // Malformed JSON or a missing field reports an order-data error, and request stays
            // null.
            Clog.w("payLogic", e.message)
            if (listener != null) {
                listener?.onPayError(
                    pay_mode_code,
                    activity.getString(R.string.transaction_order_data_error),
                    e.message!!
                )
            }
        }
        if (request != null) {
            //微信回调不返回支付结果，所以此处结果只表示是否请求成功
            sendReqResult = msgApi.sendReq(request)
            Clog.d("payLogic", "msgApi.sendReq(request):$sendReqResult")
        }
        if (sendReqResult) {
            listener?.onPaySuccess(pay_mode_code)
        } else {
            listener?.onPayError(
                pay_mode_code,
                activity.resources.getString(R.string.transaction_payment_fail),
                "sendReqResult:$sendReqResult"
            )
        }
    }

    private fun isActivityUnusable(activity: Activity?): Boolean {
        // Null, finishing or destroyed activities are all treated as unusable.
        return activity == null || activity.isFinishing || activity.isDestroyed
    }
}
