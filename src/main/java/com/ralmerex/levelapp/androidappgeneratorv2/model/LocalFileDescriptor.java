/*
 * A mutable bean with no checks: its fields are null and 0 until set. The test writes it through
 * LocalFileDescriptorManager before a sync report compares it with the portal.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.model;

import java.io.Serializable;

/**
 * One installed file: its path relative to the app folder and the timestamp, in milliseconds, of
 * the version on disk. Serializable because SyncReport carries it as an Intent extra.
 */
public class LocalFileDescriptor implements Serializable {
    private String filePath;
    private long timestamp;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
