/*
 * Receives the WeChat SDK's result for a sign-in request and forwards the code from a successful
 * one on LiveDataBus under WX_LOGIN_CODE. The activity hands its intent to the SDK and finishes
 * straight after, so it never shows anything.
 */
package com.umocloudcn.cphone.wxapi

import android.app.Activity
import android.os.Bundle
import com.talbera.basic.AppBuildConfig
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.bizlibrary.utils.LiveDataBusKeys
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers a sign-in here (<applicationId>.wxapi.WXEntryActivity); the code it gives goes to
 * the login screen on the bus.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, AppBuildConfig.WECHAT_APP_ID, true).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Only successful SendAuth responses are forwarded, so cancelled or failed sign-ins and
        // other response types post nothing.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            LiveDataBus.get().with(LiveDataBusKeys.WX_LOGIN_CODE).postValue(resp.code)
        }
    }
}
