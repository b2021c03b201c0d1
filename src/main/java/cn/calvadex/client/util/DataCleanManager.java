/*
 * Deletes the contents of the external cache folder and the databases folder, and measures and
 * formats folder sizes. Both deleting and measuring walk the tree recursively, and the top folders
 * themselves are kept.
 */
package cn.calvadex.client.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * Sizes and clears the app's cache and databases.
 */
public class DataCleanManager {

    public static void cleanExternalCache(Context context) {
        // The external cache is touched only while external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    public static void cleanDatabases(Context context) {
        deleteContents(new File(context.getApplicationInfo().dataDir, "databases"));
    }

    private static void deleteContents(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++) {
            // Children go first because a folder must be empty before delete succeeds; a plain
            // file has no listing, so the recursion stops there.
            deleteContents(files[i]);
            files[i].delete();
        }
    }

    public static long getFolderSize(File file) {
        long size = 0;
        File[] files = file != null ? file.listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++) {
            size += files[i].isDirectory() ? getFolderSize(files[i]) : files[i].length();
        }
        return size;
    }

    /** For example 0 gives "0K", 1536 gives "1.5KB", 1258291 gives "1.2MB". */
    public static String getFormatSize(double size) {
        double kb = size / 1024;
        if (kb < 1) {
            return "0K";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = 0;
        // Dividing stops at TB, so larger sizes stay in TB.
        while (kb >= 1024 && unit < units.length - 1) {
            kb /= 1024;
            unit++;
        }
        // Rounds half up to one decimal: 1075 bytes is about 1.0498 KB and gives "1.0KB".
        return new BigDecimal(kb).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
