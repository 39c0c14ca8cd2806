/*
 * Loads full-size remote images through a BigImageCacheLoaderImpl, running each download on the
 * shared executor and delivering the bitmap on the handler's thread. A static list of URLs in
 * flight, shared by all instances, turns away a second load of the same URL. The base constructor
 * calls init() to create cacheLoader before setCacheDir() passes the app cache path on to it.
 */
package com.quasavo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.Vector;

public class RemoteBigImageLoader extends BaseImageLoader {
    private static Vector<String> downloading = new Vector<String>();

    private BigImageCacheLoaderImpl cacheLoader;

    public RemoteBigImageLoader(Context context) {
        super(context);
    }

    @Override
    public void setCacheDir(String path) {
        super.setCacheDir(path);
        cacheLoader.setCacheDir(path);

    }

    @Override
    public synchronized void load(final String url, final boolean saveMem,final LoadListener listener) {
        // A duplicate request returns without ever calling its listener; only the first caller's
        // listener gets the result.
        if (downloading.contains(url)) {
            Log.i("RemoteBigImageLoader", "###该图片正在下载，不能重复下载！");
            return;
        }
        Bitmap bitmap = cacheLoader.getFromMemory(url);
        if (bitmap != null) {
            // A memory hit is reported at once on the calling thread, not through the handler.
            if (listener != null) {
                listener.onLoaded(bitmap, url);
            }
        } else {
            downloading.add(url);
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    final Bitmap bitmap = cacheLoader.load(url, saveMem, listener);
                    // Removed before the result is posted, so a new request can start as soon as
                    // the download returns.
                    downloading.remove(url);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoaded(bitmap, url);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void init() {
        cacheLoader = new BigImageCacheLoaderImpl();

    }

    @Override
    public void onDelete(String url) {
        super.onDelete(url);
        downloading.remove(url);
        // Clears every bitmap in the shared memory cache, not only this URL's.
        cacheLoader.clearMemory();
    }

    @Override
    public File getFile(String url) {
        if (url == null) {
            Log.e("RemoteBigImageLoader", "cache url is null");
            return null;
        }
        // The same MD5 file name BigImageCacheLoaderImpl writes to; null until a download has
        // produced the file.
        String key = cacheLoader.md5(url);
        if (key == null) {
            Log.e("RemoteBigImageLoader", "url is not cached");
            return null;
        }
        String filePath = cacheLoader.getCacheDir() + "/" + key;
        File file = new File(filePath);
        if (file.exists()) {
            return file;
        }
        return null;
    }
}
