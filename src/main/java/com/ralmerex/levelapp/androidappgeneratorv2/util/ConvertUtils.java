/*
 * Two small conversions: raw resource bytes to a UTF-8 string, and portal seconds to the
 * milliseconds the app stores.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.util;

import android.content.Context;

import com.ralmerex.levelapp.androidappgeneratorv2.manager.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ConvertUtils {

    /**
     * Reads the whole raw resource as UTF-8 text.
     */
    public static String getStringFromRawResource(Context context, int rawResourceId) throws IOException {
        // The whole resource is buffered before decoding, so a multi-byte character is never split
        // across reads.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!FileManager.copyAndCloseStream(context.getResources().openRawResource(rawResourceId), out)) {
            throw new IOException("Lettura fallita della risorsa " + rawResourceId);
        }
        return out.toString("UTF-8");
    }

    /**
     * The portal gives Unix time in seconds; the app keeps milliseconds, as assetsTimestamp does.
     */
    public static long getTimestampFromUnixEpochTime(long unixEpochTime) {
        // For example, the tests' 1785542400 seconds becomes 1785542400000 ms.
        return unixEpochTime * 1000L;
    }
}
