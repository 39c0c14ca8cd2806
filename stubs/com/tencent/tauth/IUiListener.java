package com.tencent.tauth;

/**
 * Stand-in for the QQ share SDK (not served here): how a share ends.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
