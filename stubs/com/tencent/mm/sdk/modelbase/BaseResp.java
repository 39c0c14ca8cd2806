package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat share SDK (not served here): the share service's answer.
 */
public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
}
