/*
 * Static file helpers used during installation: choosing the storage root, copying one stream to
 * another, deleting a directory tree, and creating a file's parent folders.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {

    public static File getRootFolder(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so internal app
        // storage is used instead.
        if(externalFilesDir == null) {
            externalFilesDir = context.getFilesDir();
        }
        return externalFilesDir;
    }

    public static boolean copyAndCloseStream(InputStream in, OutputStream out) {
        boolean copiaOk = false;
        try {
            byte[] buf = new byte[4096];
            int len;
            try {
                // read returns -1 at the end of the stream. The loop stops on any count that is
                // not positive.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // Both streams are closed even when the copy throws. Any exception, including one
                // from close, makes the method return false.
                in.close();
                out.close();
            }
            copiaOk = true;
        } catch (Exception e) {
            // Nothing to do (return false)
        }

        return copiaOk;
    }

    public static void deleteFolderAndContent(File dirOrFile) {
        // Children are deleted first, depth-first, because File.delete removes a directory only
        // when it is empty.
        if (dirOrFile.isDirectory()) {
            for (File child : dirOrFile.listFiles()) {
                deleteFolderAndContent(child);
            }
        }

        dirOrFile.delete();
    }

    public static void createFileParentDirs(File file) {
        if( !file.getParentFile().exists() ) {
            file.getParentFile().mkdirs();
        }
    }
}
