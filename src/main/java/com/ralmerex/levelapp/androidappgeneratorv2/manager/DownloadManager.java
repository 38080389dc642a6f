/*
 * Fetches one URL with OkHttp and streams the response body into a local file. A non-2xx status or
 * a failed write becomes an IOException.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads single files of the app from the portal.
 */
public class DownloadManager {

    /**
     * One client per instance, so repeated downloads share its connection pool.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Blocking GET; throws on an HTTP error status or an I/O failure, and then the caller leaves
     * the file unrecorded.
     */
    public void downloadFile(File destinazione, String url) throws IOException {
        Response response = okHttpClient.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            // The body is closed before throwing, so the unread response does not keep its
            // connection.
            response.body().close();
            throw new IOException("Download fallito [codice " + response.code() + "]: " + url);
        }
        // copyAndCloseStream reports failure as false rather than throwing, so false is turned
        // into an IOException here.
        if (!FileManager.copyAndCloseStream(response.body().byteStream(), new FileOutputStream(destinazione))) {
            throw new IOException("Scrittura fallita: " + destinazione);
        }
    }
}
