/*
 * Builds the storage paths used by the caches and for saved media; each ends with a slash, which
 * callers rely on when appending file names.
 */
package com.quasavo.cache;

import android.os.Environment;

import com.quasavo.util.CommonUtil;

public class StoragePaths {

    public static String getCacheDirectory() {
        return CommonUtil.getStorageRoot() + "QuasaVo/caches/";
    }

    /**
     * Gives the same DCIM/QuasaVo/ path as getDefaultDirectory().
     */
    public static String getSaveDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/QuasaVo/";
    }

    public static String getDefaultDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/QuasaVo/";
    }

}
