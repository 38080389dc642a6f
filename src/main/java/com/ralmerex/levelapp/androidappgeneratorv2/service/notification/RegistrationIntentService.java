/*
 * Gets a GCM registration token on the IntentService worker thread, stores it locally and
 * registers it with the portal. onHandleIntent fetches the token with a blocking call, saves it
 * through PreferencesManager, then calls sendTokenToServer. That method posts the app id, token,
 * OS version, device model and locale.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.service.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.ralmerex.levelapp.androidappgeneratorv2.R;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.AppConfigManager;
import com.ralmerex.levelapp.androidappgeneratorv2.manager.PreferencesManager;
import com.ralmerex.levelapp.androidappgeneratorv2.model.AppConfig;
import com.ralmerex.levelapp.androidappgeneratorv2.util.Logging;
import com.ralmerex.levelapp.androidappgeneratorv2.webservice.LevelAppApi;

import java.io.IOException;
import java.util.Locale;

public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Logging.info("Device token ricevuto");

            // The token is saved before the server call, so it stays stored even if registration
            // with the server fails.
            PreferencesManager preferencesManager = new PreferencesManager(this);
            preferencesManager.setDeviceToken(token);

            sendTokenToServer(token);
        } catch (Exception e) {
            Logging.error("Errore registrazione device", e);
        }
    }

    private void sendTokenToServer(String token) {
        AppConfig appConfig = AppConfigManager.getAppConfigInstance(this);
        // The locale's toString has the form language_COUNTRY, for example it_IT.
        String currentLocale = Locale.getDefault().toString();
        String androidVersion = Build.VERSION.RELEASE;
        String deviceName = Build.MODEL;
        LevelAppApi levelAppApi = LevelAppApi.getInstance();
        try {
            // execute() runs synchronously, which is allowed here because onHandleIntent is
            // already off the main thread.
            levelAppApi.getWebService()
                    .registraDevice(appConfig.getAppId(), token, "2", androidVersion, deviceName,
                            currentLocale)
                    .execute();
        } catch (IOException e) {
            // Only IOException is caught here; runtime exceptions propagate to the catch in
            // onHandleIntent.
            Logging.error("Errore sendTokenToServer", e);
        }
    }
}
