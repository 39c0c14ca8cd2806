/*
 * Loads a full-size image from a local file path on the shared executor and hands the result, null
 * if decoding fails, to the listener on the handler's thread.
 */
package com.quasavo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class LocalBigImageLoader extends BaseImageLoader {

    public LocalBigImageLoader(Context context) {
        super(context);
    }

    @Override
    public void load(final String url, boolean saveMem, final LoadListener listener) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(url);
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

    @Override
    public File getFile(String url) {
        // The URL is itself the file path; the File is returned whether or not it exists.
        return new File(url);
    }

}
