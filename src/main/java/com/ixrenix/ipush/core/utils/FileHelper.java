/*
 * Looks up a path and returns it only when it names an existing regular file, so a directory and a
 * missing path both give null.
 */
package com.ixrenix.ipush.core.utils;

import java.io.File;

public class FileHelper {

    /**
     * The file at path, or null when there is none.
     */
    public static File getFile(String path) {
        File file = new File(path);
        return file.isFile() ? file : null;
    }
}
