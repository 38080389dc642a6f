/*
 * Shared strings between AppManagerService and its receivers: the broadcast action, the intent
 * extra keys for mode, state and SyncReport, the two modes the service accepts and the six states
 * it broadcasts.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.service;

public class AppManagerServiceConstants {

	public static final String AZIONE_CAMBIO_STATO = "AZIONE_CAMBIO_STATO";

	public static final String MODALITA_SERVICE_KEY = "MODALITA_SERVICE_KEY";
	public static final String MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO = "MODALITA_SERVICE_ESEGUI_AGGIORNAMENTO_COMPLETO";
	public static final String MODALITA_SERVICE_APPLICA_SYNC_REPORT = "MODALITA_SERVICE_APPLICA_SYNC_REPORT";

	public static final String STATO_KEY = "STATO_KEY";
	/**
	 * The key's value differs from the constant's name, so senders and readers must both use the
	 * constant.
	 */
	public static final String SYNC_REPORT_KEY = "STATO_SYNC_REPORT_KEY";
    public static final String STATO_AVVIATO = "STATO_AVVIATO";
	public static final String STATO_AGGIORNAMENTO = "STATO_AGGIORNAMENTO";
    public static final String STATO_TERMINATO = "STATO_TERMINATO";
	public static final String STATO_CONFIGURAZIONE_APPLICAZIONE = "STATO_CONFIGURAZIONE_APPLICAZIONE";
	public static final String STATO_VERIFICA_AGGIORNAMENTI = "STATO_VERIFICA_AGGIORNAMENTI";
	public static final String STATO_RICHIESTA_CONFERMA_UTENTE = "STATO_RICHIESTA_CONFERMA_UTENTE";

}
