/*
 * Holds the app id, the assets timestamp and the app folder. Only the first two carry @Expose, so
 * a Gson instance built to require that annotation reads and writes them and leaves appFolder out.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.model;

import com.google.gson.annotations.Expose;

import java.io.File;

public class AppConfig {
    @Expose private String appId;
    @Expose private long assetsTimestamp;
    private File appFolder;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getAssetsTimestamp() {
        return assetsTimestamp;
    }

    public void setAssetsTimestamp(long assetsTimestamp) {
        this.assetsTimestamp = assetsTimestamp;
    }

    public File getAppFolder() {
        return appFolder;
    }

    public void setAppFolder(File appFolder) {
        this.appFolder = appFolder;
    }

}
