/*
 * Fetches a full-size image for a URL, keeping a disk copy named by the MD5 hex of the URL under
 * cacheDir and, on request, the Bitmap in a memory cache. load() tries the disk copy first;
 * otherwise it downloads to that file while posting percentage progress through the Handler, then
 * decodes the file. cacheDir must be set before load, since every path is built from it.
 */
package com.quasavo.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BigImageCacheLoaderImpl {

    /**
     * Static yet reassigned by every constructor, so all instances use the memory cache of the
     * most recently built one.
     */
    private static MemoryBitmapCache cacheInstance;
    private String cacheDir;
    /**
     * Bound to the thread that constructs this object; progress callbacks run there.
     */
    private Handler handler = new Handler();

    public BigImageCacheLoaderImpl() {
        cacheInstance = new MemoryBitmapCache();
    }

    /**
     * A missing or unreadable file is logged and gives null, as does a file that does not decode.
     */
    private Bitmap loadFromCache(String url) {
        String key = md5(url);
        if (key == null) {
            return null;
        }
        String filePath = cacheDir + "/" + key;

        Bitmap bitmap = null;
        try (FileInputStream in = new FileInputStream(filePath)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Synchronized, so an instance runs one download or cache read at a time. Returns the bitmap
     * or null; the listener only gets onProgress here, never onLoaded.
     */
    public synchronized Bitmap load(final String url, boolean saveMem, final BaseImageLoader.LoadListener listener) {

        // 从本地加载
        Bitmap bitmap = loadFromCache(url);

        if (bitmap != null) {// 已缓存
            // saveMem decides only memory caching; the disk copy is kept either way.
            if (saveMem) {
                cacheInstance.put(url, bitmap);
            }
            return bitmap;
        }

        // 从网络获取
        OutputStream out = null;
        HttpURLConnection conn = null;
        try {
            String fileName = md5(url);
            final String filePath = cacheDir + "/" + fileName;

            URL loaderUrl = new URL(url);
            conn = (HttpURLConnection) loaderUrl.openConnection();

            InputStream in = new BufferedInputStream(conn.getInputStream());
            out = new FileOutputStream(filePath);
            byte[] buffer = new byte[8 * 1024];
            int count;
            int sum = 0;
            final int fileSize = conn.getContentLength();

            while ((count = in.read(buffer)) != -1) {

                sum += count;
                out.write(buffer, 0, count);
                // No progress without a Content-Length (-1 for a chunked reply, or 0).
                if (listener != null && fileSize > 0) {
                    // Percentage of bytes so far, truncated: 51200 of 204800 bytes posts 25. Held
                    // in a final local for the posted Runnable.
                    final int progress = sum * 100 / fileSize;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onProgress(progress);

                        }
                    });

                }
            }
            out.flush();
            // Decoded from the finished file rather than the stream, so the disk copy and the
            // returned bitmap match; a body that is not an image gives null, but the file stays.
            bitmap = BitmapFactory.decodeFile(filePath);
            if (saveMem) {
                cacheInstance.put(url, bitmap);
            }
            in.close();
            out.close();
            conn.disconnect();
            return bitmap;
        } catch (IOException e) {
            Log.i("BigImageCacheLoaderImpl", "get bitmap exception:" + e.getMessage());
            // A partial file would be taken for a cached copy by the next load.
            new File(cacheDir + "/" + md5(url)).delete();
            return null;

        } finally {
            // Closes again on every path, covering failures before the explicit close; closing an
            // already closed FileOutputStream has no effect.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public Bitmap getFromMemory(String url) {
        return cacheInstance.get(url);
    }

    public void clearMemory() {
        cacheInstance.clear();
    }

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes, two digits per byte with a leading zero below
     * 0x10 (0x0a gives "0a"), so 32 characters; null if MD5 or UTF-8 is unavailable.
     */
    public synchronized String md5(String string) {
        byte[] hash;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(string.getBytes("UTF-8"));
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte aHash : hash) {
            if ((0xFF & aHash) < 0x10) {
                hex.append("0").append(Integer.toHexString((0xFF & aHash)));
            } else {
                hex.append(Integer.toHexString(0xFF & aHash));
            }
        }
        return hex.toString();
    }

}
