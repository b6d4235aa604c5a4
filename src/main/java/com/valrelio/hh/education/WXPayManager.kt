/*
 * Process-wide holder for a WeChat pay request and the callback waiting on its result. init stores
 * the payment entity, the request object and the API. sendPayRequest copies the entity's fields
 * into the request, keeps the callback and sends the request. dispatchResult is invoked later with
 * the response error code and passes it to that stored callback.
 */
package com.valrelio.hh.education

import com.valrelio.hh.education.model.WXPayEntity
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.modelpay.PayReq
import com.tencent.mm.sdk.openapi.IWXAPI

class WXPayManager private constructor() {
    private var payEntity: WXPayEntity? = null
    private var callback: WXPayCallback? = null
    private var request: PayReq? = null
    private var api: IWXAPI? = null

    interface WXPayCallback {
        fun onSuccess()

        fun onError(errorCode: Int)

        fun onDenied()

        fun onCancel()

        fun onUnknown()
    }

    fun init(entity: WXPayEntity?, request: PayReq, api: IWXAPI?) {
        this.request = request
        this.payEntity = entity
        this.api = api
    }

    fun sendPayRequest(callback: WXPayCallback) {
        this.callback = callback
        // If init was not called, request and entity are null and every field copy is skipped.
        request?.appId = payEntity?.appid
        request?.partnerId = payEntity?.partnerid
        request?.prepayId = payEntity?.prepayid
        request?.packageValue = payEntity?.packageX
        request?.nonceStr = payEntity?.noncestr
        request?.timeStamp = payEntity?.timestamp
        request?.sign = payEntity?.sign
        api?.sendReq(request)
    }

    fun dispatchResult(errorCode: Int) {
        if (callback != null) {
            // ERR_COMM passes its code to onError, and codes outside the four listed go to
            // onUnknown. Nothing happens if no callback was set.
            when (errorCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> callback?.onDenied()
                BaseResp.ErrCode.ERR_OK -> callback?.onSuccess()
                BaseResp.ErrCode.ERR_USER_CANCEL -> callback?.onCancel()
                BaseResp.ErrCode.ERR_COMM -> callback?.onError(errorCode)
                else -> callback?.onUnknown()
            }
        }
    }

    companion object {
        private var INSTANCE: WXPayManager? = null

        fun getInstance(): WXPayManager? {
            if (INSTANCE == null) {
                INSTANCE = WXPayManager()
            }
            return INSTANCE
        }
    }
}
