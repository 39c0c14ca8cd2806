/*
 * Creates a directory path, parents included, if it does not exist yet.
 */
package com.quasavo.cache;

import java.io.File;

public class FileUtils {

    /**
     * False for a null path or a failed mkdirs; true if the path exists or was created.
     */
    public static boolean ensureDirectory(String path) {
        if (null == path) {
            return false;
        }

        File dir = new File(path);

        if (!dir.exists()) {
            return dir.mkdirs();
        }

        return true;

    }

}
