/*
 * Base for a disk cache that maps a URL to a file path inside a directory chosen by the subclass,
 * creating that directory on construction.
 */
package com.quasavo.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;

public abstract class FileCacheHelper {

    private String cachePath;

    public FileCacheHelper(Context context) {
        // getDirectory is called from this constructor, before subclass fields are set, so it must
        // not rely on them.
        cachePath = getDirectory();
        Log.e("", "FileCacheHelper.createDirectory:" + cachePath + ", ret = " + FileUtils.ensureDirectory(cachePath));
    }

    public abstract String getDirectory();

    public abstract String getFileName(String url);

    public File getFile(String url) {
        return new File(getFileName(url));
    }
}
