/*
 * Stand-in for Crosswalk's initializer, a web runtime that no registry here serves. The stand-in
 * view is Android's own WebView, which needs no download, so it is ready at once: initAsync
 * reports started, then completed, on the main thread.
 */
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XWalkInitializer {

    public interface XWalkInitListener {
        void onXWalkInitStarted();

        void onXWalkInitCancelled();

        void onXWalkInitFailed();

        void onXWalkInitCompleted();
    }

    private final XWalkInitListener listener;

    public XWalkInitializer(XWalkInitListener listener, Context context) {
        this.listener = listener;
    }

    public void initAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onXWalkInitStarted();
                listener.onXWalkInitCompleted();
            }
        });
    }
}
