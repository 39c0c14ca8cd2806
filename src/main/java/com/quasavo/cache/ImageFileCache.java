/*
 * Names thumbnail cache files by the decimal hashCode of the URL, which may be negative, appended
 * to the shared cache directory; URLs with equal hash codes share one file.
 */
package com.quasavo.cache;

import android.content.Context;

public class ImageFileCache extends FileCacheHelper {

    public ImageFileCache(Context context) {
        super(context);
    }

    @Override
    public String getDirectory() {
        return StoragePaths.getCacheDirectory();
    }

    @Override
    public String getFileName(String url) {
        return getDirectory() + String.valueOf(url.hashCode());
    }

}
