package com.ralmerex.levelapp.androidappgeneratorv2.util;

public class UrlProvider {
    /**
     * The system property levelapp.baseUrl points the app at another portal.
     */
    public static String getBaseUrl() {
        return System.getProperty("levelapp.baseUrl", "https://www.sample-portal.example");
    }

    /**
     * Derived from getBaseUrl, so changing the base URL moves this one too.
     */
    public static String getAppsUrl() {
        return getBaseUrl() + "/it/contenuti/apps";
    }
}
