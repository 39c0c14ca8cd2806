package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat share SDK (not served here): an image, by its file path.
 */
public class WXImageObject {

    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
