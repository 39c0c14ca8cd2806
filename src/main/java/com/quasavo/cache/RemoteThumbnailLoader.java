/*
 * Thumbnails for remote URLs: the cache file named for the URL is decoded if it works; otherwise
 * the URL is downloaded over HTTP into that file and decoded with sampling.
 */
package com.quasavo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteThumbnailLoader extends BaseThumbnailLoader {

    public RemoteThumbnailLoader(Context context) {
        super(context);
    }

    @Override
    protected synchronized Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        File file = fileCache.getFile(url);
        if (file != null && file.exists()) {
            bitmap = decodeSampled(file);
        }

        if (bitmap != null) {
            return bitmap;
        } else {
            try {
                URL loaderUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) loaderUrl.openConnection();
                // 30 s connect and read timeouts; any exception is logged and gives null.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                try (InputStream is = conn.getInputStream();
                        OutputStream os = new FileOutputStream(file)) {
                    copyStream(is, os);
                } finally {
                    conn.disconnect();
                }
                // Decoded from the saved file with the same sampling as a cache hit.
                bitmap = decodeSampled(file);
            } catch (Exception ex) {
                Log.e("RemoteThumbnailLoader", "getBitmap catch Exception...\nmessage = " + ex.getMessage());
            }
            return bitmap;
        }
    }

}
