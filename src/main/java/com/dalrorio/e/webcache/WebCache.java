/*
 * Keeps one shared object holding a Volley request queue and a cache root on external storage, and
 * creates the webcache and videos folders beneath that root when asked for the video folder.
 */
package com.dalrorio.e.webcache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.HashMap;

public class WebCache {
    private static WebCache instance = null;

    private String cacheRoot;
    private RequestQueue requestQueue;

    private HashMap<String, Object> entries = new HashMap<String, Object>();

    private WebCache(Context context) {
        // The root is fixed once, when the shared object is built.
        cacheRoot = Environment.getExternalStorageDirectory().getPath() + "/dalrorio/";
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * The context only matters on the first call; later calls get the same object whatever context
     * they pass.
     */
    public static WebCache getInstance(Context context) {
        if (instance == null) {
            instance = new WebCache(context);
        }
        return instance;
    }

    private void ensureWebCacheDir() {
        File dir = new File(cacheRoot + File.separator + "webcache");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("WebCache", "create cache dir fail");
            }
        }
    }

    /**
     * Makes <root>/dalrorio/webcache/videos if absent. A failed mkdirs is only logged, so the
     * returned folder may not exist.
     */
    public File getVideoCacheDir() {
        ensureWebCacheDir();

        File dir = new File(cacheRoot + File.separator + "webcache" + File.separator + "videos");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.e("WebCache", "create video cache dir failed");
            }
        }
        return dir;
    }
}
