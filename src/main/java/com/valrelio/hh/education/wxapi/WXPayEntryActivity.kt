package com.valrelio.hh.education.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.valrelio.hh.education.WXPayManager

/**
 * WeChat opens this screen with the payment's answer; it shows nothing, hands the error code to
 * WXPayManager (which calls the pending payment's callback) and closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without a WeChat answer just closes the screen.
        if (!WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        WXPayManager.getInstance()?.dispatchResult(resp.errCode)
        finish()
    }
}
