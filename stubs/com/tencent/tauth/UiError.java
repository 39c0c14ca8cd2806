package com.tencent.tauth;

/**
 * Stand-in for the QQ share SDK (not served here): an error the service reports, with its message.
 */
public class UiError {

    public String errorMessage;

    public UiError(String message) {
        errorMessage = message;
    }
}
