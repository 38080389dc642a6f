/*
 * Converts between the file descriptor models used for sync. A remote descriptor from the server
 * becomes a sync descriptor tagged with the caller's tipo. A sync descriptor becomes a local
 * descriptor holding only its path and timestamp.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.util;

import com.ralmerex.levelapp.androidappgeneratorv2.model.LocalFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.RemoteFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncFileDescriptor;

public class SyncFileDescriptorUtils {
    public static LocalFileDescriptor getLocalFileDescriptorFromSyncFileDescriptor(SyncFileDescriptor syncFileDescriptor) {
        LocalFileDescriptor result = new LocalFileDescriptor();
        // Size and tipo are not carried over to the local descriptor.
        result.setFilePath(syncFileDescriptor.getFilePath());
        result.setTimestamp(syncFileDescriptor.getTimestamp());
        return result;
    }

    public static SyncFileDescriptor getSyncFileDescriptorFromRemoteFileDescriptor(RemoteFileDescriptor remoteFileDescriptor, int tipo) {
        SyncFileDescriptor result = new SyncFileDescriptor();
        // The remote URL becomes the sync descriptor's file path.
        result.setFilePath(remoteFileDescriptor.getFileUrl());
        result.setFileSize(remoteFileDescriptor.getFileSize());
        // The server's last-modified value is treated as Unix epoch time and converted by
        // ConvertUtils.
        result.setTimestamp(ConvertUtils.getTimestampFromUnixEpochTime(remoteFileDescriptor.getFileLastMod()));
        result.setTipo(tipo);
        return result;
    }

}
