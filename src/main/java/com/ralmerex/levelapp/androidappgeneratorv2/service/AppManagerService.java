/*
 * Runs the app's install-and-sync sequence on an IntentService worker thread and reports each step
 * as a local broadcast carrying a state constant. A full-update request installs from assets when
 * needed and builds a SyncReport. It then either applies the report at once or, when the download
 * exceeds the confirmation threshold, broadcasts the report and stops. A later request in apply
 * mode, carrying that report as an extra, applies it. The last mode handled is kept in a field, so
 * a repeated request with the same mode is logged and ignored while this service instance lives.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralmerex.levelapp.androidappgeneratorv2.manager.InstallManager;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.PreferencesManager;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.SyncManager;
import com.ralmerex.levelapp.androidappgeneratorv2.model.LocalFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncFileDescriptor;
import com.ralmerex.levelapp.androidappgeneratorv2.model.SyncReport;
import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;

import static com.ralmerex.levelapp.androidappgeneratorv2.service.AppManagerServiceConstants.*;

/*
 * L'attributo modalitaCorrente memorizza la modalità già eseguita:
 * le richieste successive con la stessa modalità vengono ignorate.
 */

public class AppManagerService extends IntentService {

	public AppManagerService() {
		super(AppManagerService.class.getSimpleName());
	}

	/**
	 * Holds the last mode handled; a new service instance starts with null here, so after the
	 * service is destroyed the same mode runs again.
	 */
	private String modalitaCorrente;
	/**
	 * Last state set; inviaStatoCorrente reads it instead of taking the state as a parameter.
	 */
	private String statoCorrente;

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String currentModalita = workIntent.getStringExtra(MODALITA_SERVICE_KEY);

		if (modalitaCorrente != null && modalitaCorrente.equals(currentModalita)) {
			Logging.info(AppManagerService.class.getSimpleName() + ": Ricevuto onHandle ma il service è già stato eseguito con la stesa modalita");
		} else {
			modalitaCorrente = currentModalita;
			aggiornaStatoCorrente(STATO_AVVIATO);
			// A mode other than the two known ones is recorded and announces STATO_AVVIATO but
			// does nothing more.
			if (modalitaCorrente.equals(MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO)) {
				eseguiAggiornamentoCompleto();
			} else if (modalitaCorrente.equals(MODALITA_SERVICE_APPLICA_SYNC_REPORT)) {
				// The report arrives as a Serializable extra, the same form in which the
				// confirmation broadcast sends it out.
				SyncReport syncReport = (SyncReport) workIntent.getSerializableExtra(SYNC_REPORT_KEY);
				aggiornaStatoCorrente(STATO_AGGIORNAMENTO);
				SyncManager syncManager = new SyncManager(this);
				syncManager.applicaSyncReport(syncReport);
				aggiornaStatoCorrente(STATO_TERMINATO);
			}
		}
	}
	
	private void eseguiAggiornamentoCompleto() {
		PreferencesManager preferencesManager = new PreferencesManager(this);
		InstallManager installManager = new InstallManager(this);
		SyncManager syncManager = new SyncManager(this);

        // Installation from assets runs when the app is not installed or on first run; the
        // first-run flag is cleared before installaAppDaAssets is called.
        if (!installManager.isAppInstallata() || preferencesManager.isFirstRun()) {
			aggiornaStatoCorrente(STATO_CONFIGURAZIONE_APPLICAZIONE);
			Logging.info("App non installata o firstRun, installazione da assets necessaria [isFirstRun: " + preferencesManager.isFirstRun() + "]");
			preferencesManager.setFirstRun(false);
			installManager.installaAppDaAssets();
		} else {
            Logging.info("App installata");
        }
		
		aggiornaStatoCorrente(STATO_VERIFICA_AGGIORNAMENTI);

        SyncReport syncReport = syncManager.getSyncReport();
        if (syncReport != null && syncManager.isAggiornamentoNecessario(syncReport)) {
            Logging.info("Aggiornamento necessario [SyncReport:" + syncReportToString(syncReport) + "]");
            // Above the threshold nothing is downloaded here and no STATO_TERMINATO is sent; the
            // report goes out with the confirmation state instead.
            if (syncManager.isConfermaUtenteAggiornamentoNecessaria(syncReport)) {
                aggiornaStatoCorrente(STATO_RICHIESTA_CONFERMA_UTENTE, syncReport);
            } else {
                aggiornaStatoCorrente(STATO_AGGIORNAMENTO);
                syncManager.applicaSyncReport(syncReport);
                aggiornaStatoCorrente(STATO_TERMINATO);
            }
        } else {
            // Covers both a null report, when the remote list is missing or empty, and a report
            // with nothing to download or delete.
            Logging.info("Aggiornamento non neccesario [SyncReport:" + syncReport + "]");
            aggiornaStatoCorrente(STATO_TERMINATO);
        }
	}

    private String syncReportToString(SyncReport syncReport) {
        String str = "Da scaricare\n";
        for (SyncFileDescriptor syncFileDescriptor : syncReport.getListaSyncFileDescriptorDaScaricare()) {
            str += syncFileDescriptor.getFilePath() + " - " + syncFileDescriptor.getTipo() + "\n";
        }
        str += "Da eliminare\n";
        for (LocalFileDescriptor localFileDescriptor : syncReport.getListaLocalFileDescriptorDaEliminare()) {
            str += localFileDescriptor.getFilePath() + "\n";
        }
        return str;
    }

    private void aggiornaStatoCorrente(String nuovoStato) {
        aggiornaStatoCorrente(nuovoStato, null);
    }

    /**
     * Stores the state and broadcasts it at once; the report is attached only when it is non-null.
     */
    private void aggiornaStatoCorrente(String nuovoStato, SyncReport syncReport) {
        statoCorrente = nuovoStato;
        inviaStatoCorrente(syncReport);
    }

	private void inviaStatoCorrente(SyncReport syncReport) {
		Logging.info(AppManagerService.class.getSimpleName() + ": inviato status " + statoCorrente);
		Intent statusIntent = new Intent(AZIONE_CAMBIO_STATO).putExtra(STATO_KEY, statoCorrente);
        if (syncReport != null) {
            statusIntent.putExtra(SYNC_REPORT_KEY, syncReport);
        }
		// LocalBroadcastManager delivers the intent only to receivers registered in this process
		// for AZIONE_CAMBIO_STATO.
		LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
	}
	
	@Override
	public void onDestroy() {
		Logging.info(AppManagerService.class.getSimpleName() + ": BYE");
		super.onDestroy();
	}
	
}
