/*
 * One node of the file tree the server returns: either a file or, when fileIsDir is true, a
 * directory whose children sit in folderContent. SyncManager walks this tree recursively and uses
 * fileUrl to look up the local descriptor. It also compares fileLastMod, converted through
 * ConvertUtils, with the stored timestamp.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.model;

import java.util.List;

public class RemoteFileDescriptor {
    private String fileName;
    private boolean fileIsDir;
    /**
     * SyncManager sums this value into a long, so a large total does not overflow.
     */
    private int fileSize;
    private long fileLastMod;
    private String fileUrl;
    private List<RemoteFileDescriptor> folderContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isFileIsDir() {
        return fileIsDir;
    }

    public void setFileIsDir(boolean fileIsDir) {
        this.fileIsDir = fileIsDir;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileLastMod() {
        return fileLastMod;
    }

    public void setFileLastMod(long fileLastMod) {
        this.fileLastMod = fileLastMod;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public List<RemoteFileDescriptor> getFolderContent() {
        return folderContent;
    }

    public void setFolderContent(List<RemoteFileDescriptor> folderContent) {
        this.folderContent = folderContent;
    }

}
