package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat share SDK (not served here): a message with its media, text and thumbnail.
 */
public class WXMediaMessage {

    public WXImageObject mediaObject;
    public String description;
    public byte[] thumbData;
}
