/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry here serves, and for
 * the device's push service behind it. Each intent that starts this service is one push message:
 * its extras are the message's data and its "from" extra the sender. Messages are handed to
 * onMessageReceived one at a time off the main thread, and the service stops when none is left.
 */
package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public abstract class GcmListenerService extends IntentService {

    public GcmListenerService() {
        super("GcmListenerService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
    }

    public abstract void onMessageReceived(String from, Bundle data);
}
