/*
 * Receives an upload's start, text messages, an error, or its completion result.
 */
package com.dalrorio.update;

public interface UploadCallback {
    public void onStart();
    public void onMessage(String msg);
    public void onError(String error);
    public void onComplete(String results);
}
