/*
 * Base for loaders that turn a URL into a Bitmap on a shared thread pool and report back through
 * LoadListener, posting on a Handler bound to the thread that constructs the loader.
 */
package com.quasavo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseImageLoader {

    protected Handler handler;
    /**
     * Static, so every loader shares one pool of three threads; initExecutor builds a new pool
     * only when it is absent or shut down.
     */
    protected static ExecutorService executor;

    public BaseImageLoader(Context context) {
        handler = new Handler();
        initExecutor();
        String cacheDir = context.getCacheDir().getAbsolutePath();
        // init() runs before setCacheDir() so a subclass can create what setCacheDir needs; a
        // subclass field set in init must have no initializer, since those run after this
        // constructor returns.
        init();
        setCacheDir(cacheDir);
    }

    public static void initExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newFixedThreadPool(3);
        }
    }

    public void setCacheDir(String path) {

    }

    public abstract void load(String url, boolean saveMem, LoadListener listener);

    public interface LoadListener {
        public void onLoaded(Bitmap bitmap, String url);

        public void onProgress(int progress);
    }

    public void init() {

    }

    public void onDelete(String url) {

    }

    public File getFile(String url) {
        throw new NullPointerException("no implements");
    }

}
