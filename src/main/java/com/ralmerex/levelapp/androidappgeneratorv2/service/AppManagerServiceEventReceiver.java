/*
 * Base receiver for the service's state broadcasts: onReceive reads the state string under
 * STATO_KEY and hands it, with the whole intent, to the subclass, which can read the SyncReport
 * extra itself.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;

public abstract class AppManagerServiceEventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String nuovoStato = intent.getExtras().getString(AppManagerServiceConstants.STATO_KEY);
		Logging.info(AppManagerServiceEventReceiver.class.getSimpleName() + ": ricevuto stato " + nuovoStato);
		onEventoNuovoStatoRicevuto(nuovoStato, intent);
	}
	
	public abstract void onEventoNuovoStatoRicevuto(String nuovoStato, Intent statusIntent);

}
