/*
 * Stand-in for Crosswalk's resource client, a web runtime that no registry here serves.
 */
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    /**
     * False: the view loads the URL itself.
     */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
