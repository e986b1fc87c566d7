/*
 * Stand-in for the com.eaglesakura library's FileUtil (no registry serves that library).
 */
package com.eaglesakura.lib.android.game.util;

import java.io.File;

public class FileUtil {
    /** Deletes a file, or a folder with everything in it. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
