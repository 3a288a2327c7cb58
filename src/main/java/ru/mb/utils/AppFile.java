/*
 * Static helpers for app storage: they build and create a hidden app folder under external
 * storage, check whether storage is mounted, rename files, create folders and append text to
 * files. GetActiveDirApp calls GetExternalDir and then CreateDirs, so the folder is made when it
 * is first needed. Each boolean result means success.
 */
package ru.mb.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class AppFile {
    public static final String DirApp=".brirerio";
    public static final String DirLogsApp ="logs";

    /**
     * Returns the app folder path with a trailing separator, e.g. a root of /sdcard gives
     * /sdcard/.brirerio/, and falls back to the bare separator when the folder cannot be created.
     */
    public static String GetActiveDirApp() {
        String otv = GetExternalDir();
        boolean ok = CreateDirs(otv);

        if (ok) otv+=File.separator;
        else otv =File.separator;
        return otv;
    }

    // STORAGE
    public static boolean IsExternarStorageMounted(Context context) {
        String externalStorageState;

        externalStorageState = Environment.getExternalStorageState();
        // The string "mounted" is the value of Environment.MEDIA_MOUNTED, so states such as
        // read-only ("mounted_ro") or removed give false.
        if ((externalStorageState.equals("mounted"))) {
            return true;
        } else {
            return false;
        }
    }

    public static String GetExternalDir() {
        return  Environment.getExternalStorageDirectory()+File.separator+DirApp;
    }

    public static String GetCasheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static boolean RenameFile(String source, String dest) {
        try {

            File oldFile = new File(source);
            File newFile = new File(dest);

            // renameTo signals failure by returning false rather than throwing; the catch handles
            // exceptions such as a null path.
            return oldFile.renameTo(newFile);
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean CreateDirs(String dir) {
        try {
            File dirs = new File(dir);
            boolean error = false;
            // error actually holds success: it is true when the folder already exists or when
            // mkdirs created it.
            if (!dirs.exists())
                error = dirs.mkdirs();
            else error = true;

            return error;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean AppendFile(String filename, String mess) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        boolean error = true;
        try {
            // Append mode writes to the end of an existing file or creates a new one, using the
            // platform default charset.
            fos = new FileOutputStream(filename, true);
            osw = new OutputStreamWriter(fos);
            osw.write(mess);
            osw.flush();
            osw.close();

            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            error = false;
        } finally {
            try {
                if (fos != null) fos.close();
                if (osw != null) osw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns true unless any step threw.
        return error;
    }

}
