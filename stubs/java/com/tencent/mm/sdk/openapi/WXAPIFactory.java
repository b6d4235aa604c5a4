// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi) and the WeChat app behind
// it. WeChat counts as installed. A PayReq is answered "cancelled" (ERR_USER_CANCEL) unless a test has
// called setPaidForTest(true); then the order named by prepayId is settled at the back end as
// WeChat Pay's notice would (POST /stub/pay/notify, sent by the Alipay stand-in's PayTask.notifyPaid)
// and the answer is ERR_OK. As WeChat does, the answer reaches the app by starting
// <package>.wxapi.WXPayEntryActivity, whose handleIntent call hands it to the activity's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    private static volatile boolean paid;

    /** Only tests call this; nothing in the app or a start does. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        final Context app = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) return false;
                final String orderNo = ((PayReq) req).prepayId;
                new Thread(() -> {
                    int code = BaseResp.ErrCode.ERR_USER_CANCEL;
                    if (paid && orderNo != null) {
                        try {
                            code = PayTask.notifyPaid(app, orderNo, "wechat") ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_COMM;
                        } catch (Exception e) {
                            code = BaseResp.ErrCode.ERR_COMM;
                        }
                    }
                    Intent answer = new Intent().setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXPayEntryActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(EXTRA_ERR_CODE, code)
                            .putExtra(EXTRA_ERR_STR, code == BaseResp.ErrCode.ERR_OK ? "" : code == BaseResp.ErrCode.ERR_COMM ? "支付失败" : "用户取消");
                    new Handler(Looper.getMainLooper()).post(() -> app.startActivity(answer));
                }, "wechat-pay").start();
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) return false;
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
