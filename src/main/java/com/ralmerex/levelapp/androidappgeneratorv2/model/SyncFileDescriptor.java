/*
 * A mutable bean describing one pending download. Its fields default to null and 0, so a
 * descriptor built by hand has tipo 0 until it is set.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.model;

import java.io.Serializable;

/**
 * One file to download. Tipo is 1 for a file with no record, 2 for a recorded one that is newer
 * remotely. Serializable because SyncReport carries it as an Intent extra.
 */
public class SyncFileDescriptor implements Serializable {
    private String filePath;
    /**
     * Size in bytes: the test's five-character file gives 5.
     */
    private int fileSize;
    /**
     * Kept in milliseconds, like LocalFileDescriptor's: the test expects (TEMPO + 1) * 1000 for a
     * portal file dated TEMPO + 1 seconds.
     */
    private long timestamp;
    private int tipo;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

}
