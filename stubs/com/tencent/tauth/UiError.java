package com.tencent.tauth;

/**
 * Stand-in for the QQ share SDK (not served here): an error the service reports; b is its message.
 */
public class UiError {

    public String b;

    public UiError(String message) {
        b = message;
    }
}
