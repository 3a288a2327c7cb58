package ru.brirerio.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

import ru.mb.utils.AppFile;

/**
 * File helpers for the records.
 */
public class AppFileIO {

    public static boolean IsFileExist(String aPath) {
        // False for a directory as well as for a missing path.
        return new File(aPath).isFile();
    }

    public static boolean DeleteFile(String aPath) {
        // False when nothing was there or it could not be removed.
        return new File(aPath).delete();
    }

    /**
     * The size in bytes, or -1 when the file is missing or cannot be read.
     */
    public static long FileSizeOnly(String aPath) {
        File file = new File(aPath);
        return (file.isFile() && file.canRead()) ? file.length() : -1;
    }

    /**
     * e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String UserFormatFileSize(long aSize) {
        if (aSize < 1024)
            return aSize + " B";
        String[] units = {"KB", "MB", "GB"};
        double size = aSize;
        int unit = -1;
        // Since aSize is at least 1024 here, the loop runs at least once and unit starts at 0.
        // Sizes stop at GB: 5 TB shows as "5120.0 GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * The folder of records made at aTimeCall (seconds), created if missing:
     * "<aUserDir, or the app's folder when empty>/calls/<day>/".
     */
    public static String GetActiveDirRecords(Context aContext, String aUserDir, long aTimeCall) {
        // new File(root, ...) joins the parts with a single separator, so the separator added to
        // aUserDir does not double.
        String root = TextUtils.isEmpty(aUserDir) ? AppFile.GetActiveDirApp() : aUserDir + File.separator;
        String dir = new File(root, "calls" + File.separator + AppDateTime.GetDirNameByUnixTime(aTimeCall)).getPath();
        AppFile.CreateDirs(dir);
        // The result always ends with a separator, so a file name can be appended directly.
        return dir + File.separator;
    }
}
