/*
 * Drives the whole app through MainActivity under Robolectric. OspiteAndroid starts the services,
 * pumps the main looper and runs the portal server over a temporary folder. Each test launches the
 * activity, lets the service check the portal and update, then checks what the user sees: the
 * splash, the status texts, the web view and its URL, the large-update dialog, link and back
 * handling, push registration and notifications, and rotation. A receiver added after launch
 * records every state broadcast together with the status text showing at that moment. Most waits
 * go through ospite.esegui, so the services and the UI both get time to run.
 */
package com.ralmerex.levelapp.androidappgeneratorv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralmerex.levelapp.androidappgeneratorv2.manager.AppConfigManager;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.PreferencesManager;
import com.ralmerex.levelapp.androidappgeneratorv2.service.notification.AppGcmListenerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * A JUnit rule, so each test gets a fresh portal folder, and the app's process-wide config and
     * API instances are cleared before it.
     */
    @Rule
    public OspiteAndroid ospite = new OspiteAndroid();

    /** res/raw/app.json's assetsTimestamp, in seconds. */
    private static final long ASSETS_TIMESTAMP = 1785542400L;

    /**
     * Each entry is the STATO_KEY value, a colon and the status bar text, in arrival order.
     */
    private final List<String> testiBarraDiStato = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void avviaApp() {
        avviaApp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Launches MainActivity and notes the status text at each state that the service sends. */
    private void avviaApp(Intent intent) {
        // setup runs create, start and resume, so the activity's own receiver is registered before
        // the one added below.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Registered after the activity's receiver, so it sees the text that the state has set.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These literals must match the extra key and action the service broadcasts, or
                // the list stays empty.
                testiBarraDiStato.add(intent.getStringExtra("STATO_KEY") + ": " + ((TextView) activity.findViewById(R.id.snackBarTextView)).getText());
            }
        }, new IntentFilter("AZIONE_CAMBIO_STATO"));
    }

    private boolean isAggiornamentoFinito() {
        // False on an empty list, so this cannot pass before any broadcast has arrived.
        return !testiBarraDiStato.isEmpty() && testiBarraDiStato.get(testiBarraDiStato.size() - 1).startsWith("STATO_TERMINATO");
    }

    private File getAppFolder() {
        return AppConfigManager.getAppConfigInstance(activity).getAppFolder();
    }

    private void avviaFinoAllaWebView() throws Exception {
        avviaApp();
        // Fails the test at once if the web view is not visible within esegui's 30 s limit.
        assertTrue(ospite.esegui(() -> OspiteAndroid.isWebViewSulloSchermo(activity)));
    }

    @Test
    public void avvio_splashEStatiPoiWebViewDopoUnSecondoEMezzo() throws Exception {
        // The portal's only file is small, so the update runs without the confirmation dialog and
        // passes through STATO_AGGIORNAMENTO.
        ospite.scriviFilePortale("demo/index_android.html", "<p>nuova</p>", System.currentTimeMillis() / 1000);
        avviaApp();
        // Right after setup the update has not finished, so the splash is still showing.
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_SPLASH).isVisible());

        // The web view fragment is added once the service ends, but it is still hidden at this
        // point.
        assertTrue(ospite.esegui(() -> activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_WEBVIEW) != null));
        // STATO_TERMINATO keeps the previous text, so that state sets no message of its own.
        assertEquals(Arrays.asList("STATO_AVVIATO: Avvio in corso…",
                "STATO_CONFIGURAZIONE_APPLICAZIONE: Configurazione applicazione…",
                "STATO_VERIFICA_AGGIORNAMENTI: Verifica aggiornamenti…",
                "STATO_AGGIORNAMENTO: Aggiornamento in corso…",
                "STATO_TERMINATO: Aggiornamento in corso…"), testiBarraDiStato);
        // The page is loaded from the app folder on disk, not from the portal.
        assertEquals("file://" + new File(getAppFolder(), "index_android.html").getAbsolutePath(),
                shadowOf(OspiteAndroid.getWebView(activity)).getLastLoadedUrl());
        assertFalse(OspiteAndroid.isWebViewSulloSchermo(activity));

        // idleFor moves the main looper's clock 1.5 s, past the splash delay. After that the web
        // view shows and the status bar is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(OspiteAndroid.isWebViewSulloSchermo(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.snackBarView).getVisibility());
    }

    @Test
    public void avvio_statoArrivatoInBackgroundRipresoAlResume() throws Exception {
        avviaApp();
        // While paused, the update ends but the web view must not be added; it appears only after
        // resume.
        controller.pause();
        assertTrue(ospite.esegui(this::isAggiornamentoFinito));
        assertNull(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_WEBVIEW));

        controller.resume();
        assertTrue(ospite.esegui(() -> OspiteAndroid.isWebViewSulloSchermo(activity)));
    }

    /** The portal offers 6 MB more than the app has; answers the dialog with the given button. */
    private void aggiornamentoGrande(int bottone) throws Exception {
        // These two carry the bundled assets' timestamp, so only video.mp4 counts as new.
        ospite.scriviFilePortale("demo/index_android.html", "", ASSETS_TIMESTAMP);
        ospite.scriviFilePortale("demo/css/stile.css", "", ASSETS_TIMESTAMP);
        // Dated 1 s and not recorded, so it is listed as new whatever its age. setLength grows it
        // to 6 MB, above the 5 MB confirmation threshold.
        try (RandomAccessFile grande = new RandomAccessFile(ospite.scriviFilePortale("demo/video.mp4", "", 1), "rw")) {
            grande.setLength(6 * 1024 * 1024);
        }
        avviaApp();
        // The service waits for the user here, so nothing is downloaded until a button is clicked.
        assertTrue(ospite.esegui(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aggiornamento disponibile", shadowOf(dialogo).getTitle().toString());
        assertFalse(new File(getAppFolder(), "video.mp4").exists());

        // Either button ends with the web view showing; only the positive one downloads first.
        dialogo.getButton(bottone).performClick();
        assertTrue(ospite.esegui(() -> OspiteAndroid.isWebViewSulloSchermo(activity)));
    }

    @Test
    public void aggiornamentoGrande_siScaricaPoiApreLaWebView() throws Exception {
        aggiornamentoGrande(DialogInterface.BUTTON_POSITIVE);
        // The full 6291456 bytes reached the app folder.
        assertEquals(6 * 1024 * 1024, new File(getAppFolder(), "video.mp4").length());
    }

    @Test
    public void aggiornamentoGrande_noTieneIlContenutoAttuale() throws Exception {
        aggiornamentoGrande(DialogInterface.BUTTON_NEGATIVE);
        // Declining keeps the current content and still opens the app.
        assertFalse(new File(getAppFolder(), "video.mp4").exists());
    }

    @Test
    public void link_mailTelefonoBrowserFuoriIlResto() throws Exception {
        avviaFinoAllaWebView();
        XWalkView webView = OspiteAndroid.getWebView(activity);
        // The client is taken from the shadow, so its routing can be called directly without
        // loading a page.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true means the app handled the URL itself. Mail goes through a chooser that wraps an
        // ACTION_SENDTO with the same mailto data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@esempio.it"));
        Intent scelta = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent mail = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@esempio.it", mail.getDataString());

        // Phone numbers open the dialer rather than placing a call.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123456"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Both web schemes go to an external browser with the URL unchanged.
        for (String url : new String[] {"http://esempio.it", "https://esempio.it"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }

        // Anything else, such as an in-page file route, stays in the web view and starts no
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///pagina.html#/dettaglio"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void premiIndietro() {
        // Both halves of the key press are sent because the activity's back handling fires on key
        // up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void indietro_chiedeAllaPaginaEChiudeSeNonTornaIndietro() throws Exception {
        avviaFinoAllaWebView();
        premiIndietro();
        // Back asks the page through goBackIfPossible(); the answer comes through the evaluate
        // callback, which the test feeds by hand.
        assertEquals("goBackIfPossible();", shadowOf(OspiteAndroid.getWebView(activity)).getLastEvaluatedJavascript());
        // "true" means the page went back itself, so the activity stays open.
        shadowOf(OspiteAndroid.getWebView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        premiIndietro();
        // "false" means the page had nowhere to go, so back closes the activity.
        shadowOf(OspiteAndroid.getWebView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void indietro_sullaSplashFaIlPredefinito() {
        avviaApp();
        // Pressed before the update ends, back finishes the activity, and no web view is ever
        // added.
        premiIndietro();
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.mainWebview));
    }

    @Test
    public void push_registraIlDeviceAlPortale() throws Exception {
        avviaApp();
        // Registration happens on launch. The portal server prints each request it gets, and the
        // rule keeps that output.
        assertTrue(ospite.esegui(() -> ospite.getRicevutoDalPortale().contains("registra-device")));
        String token = new PreferencesManager(RuntimeEnvironment.getApplication()).getDeviceToken();
        assertTrue(token != null && !token.isEmpty());
        // The whole printed line is compared, so field order, tipo-os=2 and the trailing newline
        // are all fixed.
        assertEquals("registra-device codice-app=demo device-token=" + token + " tipo-os=2 versione-os=" + Build.VERSION.RELEASE
                + " categoria-device=" + Build.MODEL + " lingua=" + Locale.getDefault() + "\n", ospite.getRicevutoDalPortale());
    }

    /** A push message as the device's push service hands it to the app. */
    private void riceviPush(String messaggio, String idNotifica) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), AppGcmListenerService.class)
                .putExtra("from", "123456789012").putExtra("message", messaggio).putExtra("id-notifica", idNotifica);
        // Nothing runs this service until OspiteAndroid's esegui picks up the start.
        RuntimeEnvironment.getApplication().startService(push);
    }

    private static ShadowNotificationManager getNotificationManager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification getNotifica(int id) {
        return getNotificationManager().getNotification(id);
    }

    private static String getTesto(Notification notifica) {
        return notifica.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void push_messaggioMostraNotificaCheApreLApp() throws Exception {
        // The id-notifica value 7 becomes the notification id, so the test can look it up by that
        // number.
        riceviPush("Nuova offerta", "7");
        assertTrue(ospite.esegui(() -> getNotifica(7) != null));
        Notification notifica = getNotifica(7);
        assertEquals("App Demo", notifica.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nuova offerta", getTesto(notifica));

        // Sending the content intent starts MainActivity with the notification id under
        // KEY_ID_NOTIFICA.
        notifica.contentIntent.send();
        Intent apertura = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), apertura.getComponent().getClassName());
        assertEquals("7", apertura.getStringExtra(MainActivity.KEY_ID_NOTIFICA));

        // The same id replaces the notification instead of adding a second one.
        riceviPush("Offerta aggiornata", "7");
        assertTrue(ospite.esegui(() -> getTesto(getNotifica(7)).equals("Offerta aggiornata")));
        assertEquals(1, getNotificationManager().size());

        // A message without an id still shows, as a separate notification.
        riceviPush("Senza id", null);
        assertTrue(ospite.esegui(() -> getNotificationManager().size() == 2));
    }

    @Test
    public void push_aperturaNotificaCaricaLaRottaEConfermaLaLettura() throws Exception {
        avviaFinoAllaWebView();
        // Waits for registration first, so a device token exists for the read receipt.
        assertTrue(ospite.esegui(() -> ospite.getRicevutoDalPortale().contains("registra-device")));
        String token = new PreferencesManager(activity).getDeviceToken();
        riceviPush("Nuova offerta", "7");
        assertTrue(ospite.esegui(() -> getNotifica(7) != null));
        getNotifica(7).contentIntent.send();

        // newIntent delivers the tap to the running activity instead of creating a new one.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        XWalkView webView = OspiteAndroid.getWebView(activity);
        // The route notification7 is appended as a fragment to the local page URL, and the page is
        // reloaded once so the route takes effect.
        assertEquals("file://" + new File(getAppFolder(), "index_android.html").getAbsolutePath() + "#/notification7",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(ospite.esegui(() -> ospite.getRicevutoDalPortale().contains("registra-lettura-notifica")));
        // The read receipt carries the app code, the stored token and the notification id.
        assertTrue(ospite.getRicevutoDalPortale().endsWith(
                "registra-lettura-notifica codice-app=demo device-token=" + token + " id-notifica=7\n"));
    }

    @Test
    public void rotazione_riapreLaWebViewSenzaRifareAggiornamentoELettura() throws Exception {
        // A stored token lets the read receipt go out without waiting for registration.
        new PreferencesManager(RuntimeEnvironment.getApplication()).setDeviceToken("token");
        // The notification id arrives with the launch intent, as when a tap starts the app from
        // scratch.
        avviaApp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.KEY_ID_NOTIFICA, "7"));
        assertTrue(ospite.esegui(() -> OspiteAndroid.isWebViewSulloSchermo(activity)));
        // Waits until every service has stopped, so the snapshot below is complete.
        assertTrue(ospite.eseguiFinoAllaFineDeiServizi());
        String ricevuto = ospite.getRicevutoDalPortale();
        int stati = testiBarraDiStato.size();

        // recreate destroys and rebuilds the activity, as a rotation does, so the new instance
        // must be read from the controller again.
        activity = controller.recreate().get();
        assertTrue(ospite.esegui(() -> OspiteAndroid.isWebViewSulloSchermo(activity)));
        assertEquals("file://" + new File(getAppFolder(), "index_android.html").getAbsolutePath() + "#/notification7",
                shadowOf(OspiteAndroid.getWebView(activity)).getLastLoadedUrl());
        assertTrue(ospite.eseguiFinoAllaFineDeiServizi());
        // No new states, exactly one read receipt, and portal output that only grew: the rebuilt
        // activity repeats neither the update nor the receipt.
        assertEquals(stati, testiBarraDiStato.size());
        assertEquals(1, ospite.getRicevutoDalPortale().split("registra-lettura-notifica", -1).length - 1);
        assertTrue(ospite.getRicevutoDalPortale().startsWith(ricevuto));
    }
}
