/*
 * Unpacks a zip archive entry by entry into a target folder, recreating directories and calling
 * back for each regular file written. Any I/O failure, including opening the archive, aborts the
 * rest as a RuntimeException, and entries already written stay on disk.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipManager {

    public interface ZipUtilsListener {
        /**
         * Called once per file entry, after its bytes are copied. It is never called for
         * directories or for entries whose copy returned false.
         */
        void onUnzipFile(ZipEntry zipEntry);
    }

    /**
     * Extracts every entry under cartellaDestinazione, keeping the entry's path, and tells the
     * listener about each file written. Folders are created but not reported.
     */
    public static void unzipArchivio(File archivio, File cartellaDestinazione, ZipUtilsListener listener) {
        try (ZipFile zipFile = new ZipFile(archivio)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                // The entry name is joined to the folder as given, so a name like a/b.js lands in
                // a subfolder.
                File destinazione = new File(cartellaDestinazione, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    // mkdirs creates every missing level; its false result for an existing folder
                    // is ignored.
                    destinazione.mkdirs();
                } else {
                    FileManager.createFileParentDirs(destinazione);
                    // A false copy result skips the callback but not the loop, so one failed entry
                    // still leaves the rest extracted.
                    if (FileManager.copyAndCloseStream(zipFile.getInputStream(zipEntry), new FileOutputStream(destinazione))) {
                        listener.onUnzipFile(zipEntry);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Errore estrazione " + archivio.getName(), e);
        }
    }
}
