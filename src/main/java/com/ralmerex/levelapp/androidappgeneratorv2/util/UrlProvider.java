package com.ralmerex.levelapp.androidappgeneratorv2.util;

public class UrlProvider {
    public static String getBaseUrl() {
        return "https://www.sample-portal.example";
    }

    /**
     * Derived from getBaseUrl, so changing the base URL moves this one too.
     */
    public static String getAppsUrl() {
        return getBaseUrl() + "/it/contenuti/apps";
    }
}
