// Stand-in for the local video cache (com.b.a.f): it keeps remote videos in a cache folder. A video
// plays from its cached file once whole; until then from its own address while it is downloaded
// into the folder, and the listeners of its address hear how much of it is there.
package com.b.a;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class f {
    private final File cacheDir;
    private final List<b_2> listeners = new ArrayList<>();
    private final List<String> listenedUrls = new ArrayList<>();
    private final Set<String> loading = new HashSet<>();

    private f(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /** The builder. */
    public static class a_2 {
        private File cacheDir;

        public a_2(Context context) {
            cacheDir = new File(context.getCacheDir(), "video-cache");
        }

        /** The cache folder. */
        public a_2 a(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public f a() {
            return new f(cacheDir);
        }
    }

    private File cacheFile(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDir, Integer.toHexString(url.hashCode()) + "-" + name);
    }

    /** Whether the whole video of url is in the cache. */
    public boolean b(String url) {
        return cacheFile(url).exists();
    }

    /** The address to play url from: its cached file once whole, else url itself while it is cached. */
    public String a(String url) {
        if (b(url)) {
            return Uri.fromFile(cacheFile(url)).toString();
        }
        download(url);
        return url;
    }

    /** listener hears how much of url is cached. */
    public synchronized void a(b_2 listener, String url) {
        listeners.add(listener);
        listenedUrls.add(url);
    }

    /** listener hears no more. */
    public synchronized void a(b_2 listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener) {
                listeners.remove(i);
                listenedUrls.remove(i);
            }
        }
    }

    private synchronized void notifyListeners(File file, String url, int percents) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listenedUrls.get(i).equals(url)) {
                listeners.get(i).a(file, url, percents);
            }
        }
    }

    private synchronized void download(final String url) {
        if (!loading.add(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = cacheFile(url);
                File part = new File(target.getPath() + ".download");
                try {
                    cacheDir.mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    long length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int percents = -1;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (length > 0 && done * 100 / length != percents) {
                            percents = (int) (done * 100 / length);
                            notifyListeners(part, url, percents);
                        }
                    }
                    out.close();
                    in.close();
                    connection.disconnect();
                    if (part.renameTo(target)) {
                        notifyListeners(target, url, 100);
                    }
                } catch (Exception e) {
                    Log.e("VideoCache", "caching " + url + " failed: " + e);
                    part.delete();
                } finally {
                    synchronized (f.this) {
                        loading.remove(url);
                    }
                }
            }
        }).start();
    }
}
