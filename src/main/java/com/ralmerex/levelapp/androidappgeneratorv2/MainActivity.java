/*
 * Drives the app's single screen, where a splash fragment stays up while three things finish
 * independently: the AppManagerService update run, the asynchronous Crosswalk initialization, and
 * a fixed timer started once the web view fragment exists. Each of these, plus onResume, calls
 * onChangeStatiApp, which checks the shared flags and moves the screen forward one step. It first
 * creates and loads the web view fragment, then hides the status snack bar and shows the web view.
 * Service states arrive as local broadcasts that update the snack bar text, ask the user to
 * confirm an update, or mark the update finished. A notification id from an intent is passed to
 * the web view and reported as read to the web service.
 */
package com.ralmerex.levelapp.androidappgeneratorv2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralmerex.levelapp.androidappgeneratorv2.fragment.FragmentSplash;
import com.ralmerex.levelapp.androidappgeneratorv2.fragment.FragmentWebView;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.AppConfigManager;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.PreferencesManager;
import com.ralmerex.levelapp.androidappgeneratorv2.model.AppConfig;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncReport;
import com.ralmerex.levelapp.androidappgeneratorv2.service.AppManagerService;
import com.ralmerex.levelapp.androidappgeneratorv2.service.AppManagerServiceEventReceiver;
import com.ralmerex.levelapp.androidappgeneratorv2.service.notification.RegistrationIntentService;
import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;
import com.ralmerex.levelapp.androidappgeneratorv2.webservice.LevelAppApi;

import org.xwalk.core.XWalkInitializer;

import retrofit.Response;
import retrofit.Retrofit;

import static com.ralmerex.levelapp.androidappgeneratorv2.service.AppManagerServiceConstants.*;

public class MainActivity extends AppCompatActivity {

    public static final boolean LOG_ENABLED = true;
    public static final boolean DEV_MODE = false;
    public static final boolean PUSH_ENABLED = true;

    /**
     * Used both as the intent extra carrying a notification id and as the key for that id in the
     * saved instance state.
     */
    public static final String KEY_ID_NOTIFICA = "KEY_ID_NOTIFICA";
    private static final String KEY_AGGIORNAMENTO_TERMINATO = "KEY_AGGIORNAMENTO_TERMINATO";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String FRAGMENT_SPLASH = "FRAGMENT_SPLASH";
    public static final String FRAGMENT_WEBVIEW = "FRAGMENT_WEBVIEW";
    /**
     * Tag of the fragment on screen; onCreate sets it to the splash before any state check runs,
     * so onChangeStatiApp and onKeyDown can call equals on it.
     */
    private String currentFragment = null;
    private String idNotificaDaMostrare = null;

    /**
     * Milliseconds between creating the web view fragment and showing it; until the timer fires,
     * the splash stays visible.
     */
    private static final int DURATA_CARICAMENTO_WEB_VIEW = 1500;

    /**
     * The Crosswalk flag and the update flag must both be true before the web view fragment is
     * created; the timer flag then gates showing it.
     */
    private boolean isCaricamentoCrosswalkTerminato = false;
    private boolean isAggiornamentoApplicazioneTerminato = false;
    private boolean isTimerCaricamentoWebViewTerminato = false;

    /**
     * While false, onChangeStatiApp does nothing, so a step that becomes due in the background
     * waits for onResume.
     */
    private boolean isAppForeground = true;

    /**
     * Status bar shown over the splash; its text follows the service states and it slides away
     * when the web view is shown.
     */
    private View snackBarView;
    private TextView snackBarTextView;
    private AppConfig appConfig;
    private AppManagerServiceEventReceiver appManagerServiceEventReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored after a recreation: the splash and the web view are made
        // again below, so the web view loads and its timer runs again.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        this.snackBarView = findViewById(R.id.snackBarView);
        this.snackBarTextView = (TextView) findViewById(R.id.snackBarTextView);
        this.appConfig = AppConfigManager.getAppConfigInstance(MainActivity.this);
        mostraFragmentSplash();
        startGcmRegistrationService();
        registraAppManagerServiceEventReceiver();
        // After a recreation the update runs again only if it had not ended, and the notification
        // id is taken back without a second read receipt.
        if (savedInstanceState != null) {
            // Keeping this flag across a recreation means an update already finished or declined
            // is not started again.
            this.isAggiornamentoApplicazioneTerminato = savedInstanceState.getBoolean(KEY_AGGIORNAMENTO_TERMINATO);
            this.idNotificaDaMostrare = savedInstanceState.getString(KEY_ID_NOTIFICA);
        }
        if (!isAggiornamentoApplicazioneTerminato) {
            // The receiver is registered just above, before the service is started, so the state
            // broadcasts of this run reach the activity.
            startAppManagerService(MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO, null);
        }
        initCrosswalk();
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_AGGIORNAMENTO_TERMINATO, isAggiornamentoApplicazioneTerminato);
        outState.putString(KEY_ID_NOTIFICA, idNotificaDaMostrare);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Called by the system for intents delivered to a running activity, and from onCreate for
        // the launching intent; intents without the notification extra are ignored.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(KEY_ID_NOTIFICA)) {
                this.idNotificaDaMostrare = extras.getString(KEY_ID_NOTIFICA);
                Logging.info("Ricevuto intent con idNotifica: " + idNotificaDaMostrare);
                // Only a web view already on screen is reloaded here; otherwise the stored id is
                // used when caricaFragmentWebView runs from onChangeStatiApp.
                if (currentFragment != null && currentFragment.equals(FRAGMENT_WEBVIEW)) {
                    caricaFragmentWebView();
                }
                registraLetturaNotifica();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logging.info("App paused");
        this.isAppForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logging.info("App resumed");
        // Re-checking the flags here performs any transition that was skipped while the activity
        // was paused, for example a timer that fired in the background.
        this.isAppForeground = true;
        onChangeStatiApp();
    }

    private void registraLetturaNotifica() {
        PreferencesManager preferencesManager = new PreferencesManager(this);
        String codiceApp = this.appConfig.getAppId();
        String deviceToken = preferencesManager.getDeviceToken();
        // Without a stored device token no read receipt is sent; the call is asynchronous and its
        // outcome is only logged.
        if (deviceToken != null) {
            LevelAppApi.getInstance().getWebService().registraLetturaNotifica(codiceApp, deviceToken, this.idNotificaDaMostrare).enqueue(new retrofit.Callback<Void>() {
                @Override
                public void onResponse(Response<Void> response, Retrofit retrofit) {
                    Logging.info("Registrazione lettura notifica inviata con successo");
                }

                @Override
                public void onFailure(Throwable t) {
                    Logging.error("Errore registraLetturaNotifica", t);
                }
            });
        }
    }

    private void mostraFragmentSplash() {
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().add(R.id.fragmentContainer, new FragmentSplash(), FRAGMENT_SPLASH).commit();
        // Running the transaction at once makes the fragment present in the manager right away, so
        // lookups by tag that follow see it.
        fm.executePendingTransactions();
        this.currentFragment = FRAGMENT_SPLASH;
    }

    /**
     * Returns the web view fragment found by its tag, or null when it has not been created yet.
     */
    private FragmentWebView getFragmentWebViewFromManager() {
        FragmentWebView fragmentWebView = null;
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_WEBVIEW);
        if (fragment != null) {
            fragmentWebView = (FragmentWebView) fragment;
        }
        return fragmentWebView;
    }

    private void creaFragmentWebView() {
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().add(R.id.fragmentContainer, new FragmentWebView(), FRAGMENT_WEBVIEW).commit();
        // As with the splash, the transaction is run at once, so caricaFragmentWebView, called
        // right after in onChangeStatiApp, can find the fragment.
        fm.executePendingTransactions();
    }

    private void caricaFragmentWebView() {
        FragmentWebView fragmentWebView = getFragmentWebViewFromManager();
        if (fragmentWebView != null) {
            // Passes the pending notification id, which may be null, to the web view.
            fragmentWebView.caricaApp(this.idNotificaDaMostrare);
        }
    }

    private void mostraFragmentWebView() {
        FragmentWebView fragmentWebView = getFragmentWebViewFromManager();
        if (fragmentWebView != null) {
            fragmentWebView.show();
            // currentFragment changes only when a web view fragment was found, so back-key
            // handling switches only once the web view is actually shown.
            this.currentFragment = FRAGMENT_WEBVIEW;
        }
    }

    private boolean isFragmentWebViewCreato() {
        FragmentWebView fragmentWebView = getFragmentWebViewFromManager();
        return (fragmentWebView != null);
    }

    private void gestisciBackWebView() {
        // Se riesco ad andare indietro nella webview non faccio nulla; altrimenti chiudo l'app
        FragmentWebView fragmentWebView = getFragmentWebViewFromManager();
        if (fragmentWebView != null) {
            fragmentWebView.goBackIfPossible(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The web view reports through a string whether it could go back; any value
                    // other than "true" falls through to the default back handling.
                    if (!value.equals("true")) {
                        MainActivity.this.onBackPressed();
                    }
                }
            });
        }
    }


    private void startTimerCaricamentoWebView() {
        // The Handler posts to the looper of the thread that calls this method; its runnable sets
        // the timer flag and re-runs the state check.
        Handler timerHandler = new Handler();
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.isTimerCaricamentoWebViewTerminato = true;
                onChangeStatiApp();
            }
        };
        timerHandler.postDelayed(timerRunnable, DURATA_CARICAMENTO_WEB_VIEW);
    }

    private void initCrosswalk() {
        // Only completion sets the Crosswalk flag; start, cancel and failure just log, so the web
        // view fragment is created only after a completed initialization.
        new XWalkInitializer(new XWalkInitializer.XWalkInitListener() {
            public void onXWalkInitStarted() {
                Logging.info("XWalkInitStarted");
            }

            public void onXWalkInitCancelled() {
                Logging.info("XWalkInitCancelled");
            }

            public void onXWalkInitFailed() {
                Logging.error("XWalkInitFailed", null);
            }

            public void onXWalkInitCompleted() {
                MainActivity.this.isCaricamentoCrosswalkTerminato = true;
                onChangeStatiApp();
            }
        }, MainActivity.this).initAsync();
    }

    private void startAppManagerService(String modalita, SyncReport syncReport) {
        Logging.info("MainActivity: richiesto start service; modalita: " + modalita);
        // The mode extra tells the service which job to run; the sync report is attached only when
        // given, as when an update is confirmed.
        Intent intent = new Intent(getApplicationContext(), AppManagerService.class);
        intent.putExtra(MODALITA_SERVICE_KEY, modalita);
        if (syncReport != null) {
            intent.putExtra(SYNC_REPORT_KEY, syncReport);
        }
        startService(intent);
    }

    private void onNuovoStatoAppManagerService(String nuovoStato, Intent intent) {
        Logging.info("Nuovo stato: " + nuovoStato);
        // A confirmation request carries the SyncReport in the same broadcast intent; the
        // terminated state ends the update phase; every other state only changes the snack bar
        // text.
        if (nuovoStato.equals(STATO_RICHIESTA_CONFERMA_UTENTE)) {
            SyncReport syncReport = (SyncReport) intent.getSerializableExtra(SYNC_REPORT_KEY);
            mostraConfermaAggiornamento(syncReport);
        } else if (nuovoStato.equals(STATO_TERMINATO)) {
            onAggiornamentoApplicazioneTerminato();
        } else {
            aggiornaSnackBar(nuovoStato);
        }
    }

    private void nascondiSnackBar() {
        Animation animOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        // The view is set to GONE when the animation ends, because the slide-out animation alone
        // does not change its visibility.
        animOut.setDuration(500);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MainActivity.this.snackBarView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        snackBarView.startAnimation(animOut);
    }

    private void aggiornaSnackBar(String stato) {
        // Maps the four known progress states to their strings: started, app configuration, update
        // check and update.
        int testoId = 0;
        if (stato.equals(STATO_AVVIATO)) {
            testoId = R.string.stato_avviato;
        } else if (stato.equals(STATO_CONFIGURAZIONE_APPLICAZIONE)) {
            testoId = R.string.stato_configurazione_applicazione;
        } else if (stato.equals(STATO_VERIFICA_AGGIORNAMENTI)) {
            testoId = R.string.stato_verifica_aggiornamenti;
        } else if (stato.equals(STATO_AGGIORNAMENTO)) {
            testoId = R.string.stato_aggiornamento;
        }
        snackBarTextView.setText(testoId);
    }

    private void onAggiornamentoApplicazioneTerminato() {
        // Reached both when the service reports it has finished and when the user declines the
        // update, so the web view can be created either way.
        this.isAggiornamentoApplicazioneTerminato = true;
        onChangeStatiApp();
    }

    private void mostraConfermaAggiornamento(final SyncReport syncReport) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.titolo_conferma_aggiornamento)
                .setMessage(R.string.testo_conferma_aggiornamento)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming restarts the service in apply mode with the same report; the
                        // update flag stays false until a later terminated state arrives.
                        startAppManagerService(MODALITA_SERVICE_APPLICA_SYNC_REPORT, syncReport);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onAggiornamentoApplicazioneTerminato();
                    }
                })
                .show();
    }

    private void onChangeStatiApp() {
        // The web view goes up in two passes. With update and Crosswalk done, a call creates and
        // loads it and starts the timer. A later call, after the timer, shows it. Example:
        // Crosswalk completes first, doing nothing; the update's terminated broadcast creates the
        // fragment; the timer 1500 ms later shows it.
        if (isAppForeground && !currentFragment.equals(FRAGMENT_WEBVIEW)) {
            if (isFragmentWebViewCreato()) {
                if (this.isTimerCaricamentoWebViewTerminato) {
                    Logging.info("Timer caricamento webView terminato");
                    nascondiSnackBar();
                    mostraFragmentWebView();
                }
            } else if (isAggiornamentoApplicazioneTerminato && isCaricamentoCrosswalkTerminato) {
                creaFragmentWebView();
                caricaFragmentWebView();
                startTimerCaricamentoWebView();
            }
        } else {
            Logging.info("onChangeStatiApp: niente da fare");
        }
    }

    private void registraAppManagerServiceEventReceiver() {
        Logging.info("MainActivity: registrato broadcast receiver");
        IntentFilter statusIntentFilter = new IntentFilter(AZIONE_CAMBIO_STATO);
        appManagerServiceEventReceiver = new AppManagerServiceEventReceiver() {
            @Override
            public void onEventoNuovoStatoRicevuto(String nuovoStato, Intent intent) {
                MainActivity.this.onNuovoStatoAppManagerService(nuovoStato, intent);
            }
        };
        // The local broadcast manager delivers AZIONE_CAMBIO_STATO intents to the anonymous
        // receiver, which forwards state and intent to onNuovoStatoAppManagerService; onDestroy
        // removes this registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(appManagerServiceEventReceiver, statusIntentFilter);
    }

    private void unregisterAppManagerServiceEventReceiver() {
        Logging.info("MainActivity: annullato broadcast receiver");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appManagerServiceEventReceiver);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only SUCCESS counts as available; any other result code returns false, and the caller
        // then skips GCM registration.
        boolean success = (resultCode == ConnectionResult.SUCCESS);
        Logging.info("Stato play service = " + resultCode + ", success = " + success);
        return success;
    }

    private void startGcmRegistrationService() {
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the web view is shown the back key is consumed and passed to the web page history;
        // during the splash it keeps its default behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && currentFragment.equals(FRAGMENT_WEBVIEW)) {
            gestisciBackWebView();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration each onCreate makes, so a destroyed
        // instance no longer receives service states.
        unregisterAppManagerServiceEventReceiver();
        super.onDestroy();
    }

}
