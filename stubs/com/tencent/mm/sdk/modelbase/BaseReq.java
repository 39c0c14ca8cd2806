package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat share SDK (not served here): a request to the share service.
 */
public class BaseReq {

    public String transaction;
}
