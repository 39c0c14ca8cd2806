// Stand-in for the app-update service (com.baidu.autoupdatesdk.c). The service cannot be reached
// here, so every check answers: no update.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class c {

    /** Checks for an update and tells the listener on the main thread: the check is over, no update. */
    public static void a(Context context, final f listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.b();
            }
        });
    }

    /** Checks for an update silently: there is none, so nothing happens. */
    public static void a(Context context) {
    }
}
