package com.ralmerex.levelapp.androidappgeneratorv2.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConvertUtils {

    /**
     * Reads the whole raw resource as UTF-8 text.
     */
    public static String getStringFromRawResource(Context context, int rawResourceId) throws IOException {
        InputStream in = context.getResources().openRawResource(rawResourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The portal gives Unix time in seconds; the app keeps milliseconds, as assetsTimestamp does.
     */
    public static long getTimestampFromUnixEpochTime(long unixEpochTime) {
        return unixEpochTime * 1000L;
    }
}
