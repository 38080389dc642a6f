/*
 * A runnable scenario rather than a check. It launches MainActivity against the portal server over
 * a fixed sample folder and sends the portal's output straight to standard output. It waits until
 * the web view shows or a dialog appears, then prints the app's log lines, the status bar, any
 * dialog title and the loaded URL.
 */
package com.ralmerex.levelapp.androidappgeneratorv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The app's start, with Robolectric as its Android host and the portal stand-in serving its sample
 * folder: mvn -q test -Dtest=Avvio. Not a test: surefire's patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Rule
    public OspiteAndroid ospite = new OspiteAndroid(new File("stubs/server/portale/esempio"), System.out);

    @Test
    public void avvia() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The result is not asserted: after 30 s with neither outcome, the state at that moment is
        // printed anyway.
        ospite.esegui(() -> OspiteAndroid.isWebViewSulloSchermo(activity) || ShadowAlertDialog.getLatestAlertDialog() != null);

        // ShadowLog keeps the app's log calls in memory, and they are read here by the app's tag.
        for (ShadowLog.LogItem riga : ShadowLog.getLogsForTag(Logging.LOG_TAG)) {
            System.out.println(riga.msg + (riga.throwable != null ? " (" + riga.throwable + ")" : ""));
        }
        boolean barraVisibile = activity.findViewById(R.id.snackBarView).getVisibility() == View.VISIBLE;
        System.out.println("Barra di stato: " + (barraVisibile ? ((TextView) activity.findViewById(R.id.snackBarTextView)).getText() : "nascosta"));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        if (dialogo != null) {
            System.out.println("Dialogo: " + shadowOf(dialogo).getTitle());
        }
        System.out.println("Web view: " + (OspiteAndroid.isWebViewSulloSchermo(activity) ? shadowOf(OspiteAndroid.getWebView(activity)).getLastLoadedUrl() : "non ancora sullo schermo"));
    }
}
