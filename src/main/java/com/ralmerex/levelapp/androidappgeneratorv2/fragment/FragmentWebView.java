/*
 * Hosts a Crosswalk XWalkView that shows a locally installed web app and passes outbound links to
 * other apps. onCreateView inflates the layout and installs a resource client that sends mailto:,
 * tel:, http: and https: URLs to system intents; the view starts hidden until show() slides it in.
 * caricaApp loads index_android.html from the folder AppConfigManager reports, optionally with a
 * notification route. goBackIfPossible asks a script function in that page to handle back
 * navigation. Both methods use mainWebView, so onCreateView must have run before either is called.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;

import com.ralmerex.levelapp.androidappgeneratorv2.R;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.AppConfigManager;
import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;

import java.io.File;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class FragmentWebView extends Fragment {

    private XWalkView mainWebView;
    /**
     * Becomes true on the first caricaApp call, so every later call also forces a reload that
     * ignores the cache.
     */
    private boolean appLoaded = false;

    private static final String WEB = "http:";
    private static final String WEB_SECURE = "https:";
    private static final String TEL = "tel:";
    private static final String MAILTO = "mailto:";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        mainWebView = (XWalkView) view.findViewById(R.id.mainWebview);
        mainWebView.setResourceClient(new XWalkResourceClient(mainWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String urlNewString) {
                // Returning true stops the view from loading the URL itself. Only schemes outside
                // the three branches set this to false, so a file: URL of the local app keeps
                // loading inside the view.
                boolean consumed = true;
                if (urlNewString.startsWith(MAILTO)) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlNewString));
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.invia_mail)));
                } else if (urlNewString.startsWith(TEL)) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(urlNewString));
                    startActivity(i);
                } else if (urlNewString.startsWith(WEB) || urlNewString.startsWith(WEB_SECURE)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                    startActivity(i);
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });
        // The fragment stays invisible after creation, and show() is what makes it appear.
        view.setVisibility(View.INVISIBLE);

        return view;
    }


    public void show() {
        if( getView() != null) {
            getView().setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
            // A fixed 500 ms replaces whatever duration the animation resource declares.
            animation.setDuration(500);
            getView().startAnimation(animation);
        }
    }

    public void caricaApp(String idNotifica) {
        File appFolder = AppConfigManager.getAppConfigInstance(getActivity().getApplicationContext()).getAppFolder();

        String urlDaCaricare = new File(appFolder, "index_android.html").getAbsolutePath();

        // A null or empty id loads the plain page. An id of "42" appends "#/notification42", a
        // hash route with no separator between the word and the id.
        if( (idNotifica != null) && !idNotifica.isEmpty() ) {
            urlDaCaricare = urlDaCaricare + "#/notification"+idNotifica;
        }

        // Clearing the cache first lets a freshly reinstalled page replace an older cached copy.
        mainWebView.clearCache(true);
        mainWebView.load("file://" + urlDaCaricare, null);

        // The first call only loads the page. On any later call a hard reload follows the load, so
        // files rewritten on disk are read again.
        if( appLoaded ) {
            mainWebView.reload(XWalkView.RELOAD_IGNORE_CACHE);
        } else {
            appLoaded = true;
        }

        Logging.info("Caricato URL:" + urlDaCaricare);
    }

    public void goBackIfPossible(ValueCallback<String> callback) {
        // The script's result reaches the callback later as a string, not as this method's return
        // value.
        mainWebView.evaluateJavascript("goBackIfPossible();", callback);
    }
}
