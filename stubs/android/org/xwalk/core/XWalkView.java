/*
 * Stand-in for Crosswalk's web view, a web runtime that no registry here serves. It hands the work
 * to Android's own WebView.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
    public static final int RELOAD_IGNORE_CACHE = 1;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads url; content, which the app never passes, is not used.
     */
    public void load(String url, String content) {
        loadUrl(url);
    }

    /**
     * mode is ignored, so this is a plain WebView reload, whereas Crosswalk's RELOAD_IGNORE_CACHE
     * bypasses the cache.
     */
    public void reload(int mode) {
        reload();
    }

    /**
     * At each navigation the view asks the client whether the app takes the URL itself.
     */
    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(XWalkView.this, url);
            }
        });
    }
}
