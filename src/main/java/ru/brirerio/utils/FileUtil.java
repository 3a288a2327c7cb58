package ru.brirerio.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

public class FileUtil {

    /**
     * The file-system path of a storage tree Uri, e.g. the tree "primary:Music" gives
     * "<external storage>/Music" and "1A2B-3C4D:Calls" gives "/storage/1A2B-3C4D/Calls".
     */
    public static String getFullPathFromTreeUri(Uri aTreeUri, Context aContext) {
        // A null Uri gives null.
        if (aTreeUri == null)
            return null;
        // The limit of 2 keeps any later colons inside the path part.
        String[] parts = DocumentsContract.getTreeDocumentId(aTreeUri).split(":", 2);
        // Every volume other than "primary" is taken to be mounted at /storage/<volume id>.
        String volume = "primary".equalsIgnoreCase(parts[0]) ?
                Environment.getExternalStorageDirectory().getPath() : "/storage/" + parts[0];
        // The root of a volume, such as "primary:", gives the volume path alone.
        if (parts.length > 1 && parts[1].length() > 0)
            return volume + File.separator + parts[1];
        return volume;
    }
}
