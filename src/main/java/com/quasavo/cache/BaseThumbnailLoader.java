/*
 * Shows thumbnails in ImageViews: display() records which URL each view, keyed by its Integer tag,
 * wants, serves a memory-cache hit at once, and otherwise sets a placeholder and queues a
 * LoadTask. The task waits out any load of the same URL, fetches through the subclass's
 * loadBitmap, fills the memory cache and posts a DisplayTask to the view's Activity. Both tasks
 * check isStale against viewUrls, so a view rebound to another URL, as in a recycled list row,
 * does not get the older image.
 */
package com.quasavo.cache;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.quasavo.pocketdrone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseThumbnailLoader {
    private MemoryBitmapCache memoryCache = new MemoryBitmapCache();
    /**
     * Maps a view's tag to the URL last requested for that view; isStale compares each request
     * against it.
     */
    private Map<Integer, String> viewUrls = Collections.synchronizedMap(new HashMap<Integer, String>());
    private ExecutorService executor;
    /**
     * URLs being loaded right now. A second task for the same URL waits for that load.
     */
    private Vector<String> loadingUrls = new Vector<String>();

    protected FileCacheHelper fileCache;

    public BaseThumbnailLoader(Context context) {
        fileCache = new ImageFileCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    private void submitTask(String url, ImageView view) {
        executor.submit(new LoadTask(new ImageRequest(url, view)));
    }

    /**
     * Two passes over the file: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size. Halving stops once either side would drop below 100 px; e.g.
     * 1600x1200 halves to 800x600, 400x300, 200x150, then stops because 75 < 100, so inSampleSize
     * is 8. If the bounds can't be read, the sides are -1 and the scale stays 1.
     */
    protected synchronized Bitmap decodeSampled(File file) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }

            int width = bounds.outWidth, height = bounds.outHeight;
            int scale = 1;
            while (true) {
                if (width / 2 < 100 || height / 2 < 100)
                    break;
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            Log.e("GalleryThumbnailLoader", "decodeFile :" + e.getMessage());
            return null;
        }
    }

    /**
     * Null when the cache file is absent.
     */
    public synchronized File getCachedFile(String url) {
        File file = fileCache.getFile(url);
        if (file != null && file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    protected abstract Bitmap loadBitmap(String url);

    public synchronized void clearMemory() {
        memoryCache.clear();
    }

    /**
     * Copies in 50 KB chunks until end of stream; neither stream is closed here, and a read or
     * write failure is logged and ends the copy without being rethrown.
     */
    public synchronized void copyStream(InputStream is, OutputStream os) {
        final int bufferSize = 1024 * 50;

        try {
            byte[] bytes = new byte[bufferSize];
            for (;;) {
                int count = is.read(bytes, 0, bufferSize);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            Log.e("GalleryThumbnailLoader", "copyStream catch Exception...");
        }
    }

    private class ImageRequest {
        public String url;
        public ImageView view;

        public ImageRequest(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }

    // task for the queue
    class LoadTask implements Runnable {
        ImageRequest request;

        LoadTask(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Skips the work for a view that has already been given another URL.
            if (isStale(request))
                return;

            synchronized (loadingUrls) {
                // Another task is loading this URL; wait for its notifyAll, then pick up its
                // result from the memory cache below. An interrupt drops this task.
                while (loadingUrls.contains(request.url)) {
                    try {
                        loadingUrls.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }

            // try to get bitmap from memory cache
            Bitmap bmp = memoryCache.get(request.url);
            if (bmp == null) {
                loadingUrls.add(request.url);
                try {
                    bmp = loadBitmap(request.url);
                    memoryCache.put(request.url, bmp);
                } finally {
                    synchronized (loadingUrls) {
                        loadingUrls.remove(request.url);
                        loadingUrls.notifyAll();
                    }
                }
            }

            // Checked again because the view may have been rebound during the load.
            if (isStale(request))
                return;

            DisplayTask task = new DisplayTask(bmp, request);
            // The view's Context must be an Activity; the bitmap is set on its UI thread.
            Activity activity = (Activity) request.view.getContext();
            activity.runOnUiThread(task);
        }
    }

    /**
     * Stale when the view's tag has no recorded URL or a different one. The view must carry an
     * Integer tag, since a null tag fails the unboxing.
     */
    synchronized boolean isStale(ImageRequest request) {
        int tag = (Integer) request.view.getTag();
        String url = viewUrls.get(tag);
        if (url == null || !url.equals(request.url))
            return true;
        return false;
    }

    class DisplayTask implements Runnable {
        ImageRequest request;
        Bitmap bitmap;

        public DisplayTask(Bitmap bmp, ImageRequest req) {
            bitmap = bmp;
            request = req;
        }

        @Override
        public void run() {
            // Checked once more on the UI thread, the same thread display() runs on, so the answer
            // holds while the drawable is set.
            if (isStale(request))
                return;

            // A null bitmap leaves the placeholder in place.
            if (bitmap != null) {
                ImageView view = request.view;
                Resources res = view.getResources();

                BitmapDrawable bitmapDrawable = new BitmapDrawable(res, bitmap);
                // Cross-fades from a transparent layer to the bitmap over 1000 ms.
                Drawable[] drawableArray = new Drawable[] { new ColorDrawable(0), bitmapDrawable};
                TransitionDrawable transition = new TransitionDrawable(drawableArray);
                view.setImageDrawable(transition);
                transition.startTransition(1000);
            }
        }
    }

    public void display(String url, ImageView imageView, boolean cachedOnly) {
        int tag = (Integer) imageView.getTag();
        // Recorded first so that tasks still running for this view's earlier URL find themselves
        // stale.
        viewUrls.put(tag, url);
        // first assign the loading image to ImageView while waiting for
        // the loaded bitmap
        Bitmap bmp = memoryCache.get(url);

        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else if (!cachedOnly) {
            imageView.setImageResource(R.drawable.img_photo_loading);
            // then load bitmap asynchronously
            submitTask(url, imageView);
        } else {
            imageView.setImageResource(R.drawable.img_photo_loading);
        }
    }
}
