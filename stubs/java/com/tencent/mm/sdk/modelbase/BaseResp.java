// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.modelbase): the answer WeChat hands back
// to the app's wxapi entry activity, with the error codes the app maps.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
}
