package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.File;

/**
 * Stand-in for the QQ share SDK (not served here): the service takes an image share when it can read the
 * local image, and reports to the listener.
 */
public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String path = params.getString("imageLocalUrl");
        if (path != null && new File(path).canRead()) {
            listener.onComplete(params);
        } else {
            listener.onError(new UiError("cannot read " + path));
        }
    }
}
