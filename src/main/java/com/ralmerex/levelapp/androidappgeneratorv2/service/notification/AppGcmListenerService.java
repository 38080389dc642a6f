/*
 * Receives push messages and turns each one into a system notification that opens MainActivity.
 * onMessageReceived reads the text and the notification id from the payload and passes them to
 * mostraNotifica. mostraNotifica puts the id into the launch intent, wraps that intent in a
 * PendingIntent and posts a notification with the default sound.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.service.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.ralmerex.levelapp.androidappgeneratorv2.MainActivity;
import com.ralmerex.levelapp.androidappgeneratorv2.R;

public class AppGcmListenerService extends GcmListenerService {
    public static final String KEY_CAMPO_MESSAGGIO = "message";
    public static final String KEY_CAMPO_ID_NOTIFICA = "id-notifica";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString(KEY_CAMPO_MESSAGGIO);
        String idNotifica = data.getString(KEY_CAMPO_ID_NOTIFICA);
        mostraNotifica(message, idNotifica);
    }

    private void mostraNotifica(String message, String idNotifica) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already on top, it is reused and receives this intent instead of
        // being created again. Any activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The string id travels to MainActivity as it came, even when it is not numeric and the
        // notification itself is posted under 0.
        intent.putExtra(MainActivity.KEY_ID_NOTIFICA, idNotifica);
        // The id doubles as PendingIntent request code and notification id, so a repeated id
        // replaces the earlier notification. A null or non-numeric id shows the message under id 0.
        int idNotificaInt = 0;
        try {
            idNotificaInt = Integer.parseInt(idNotifica);
        } catch (NumberFormatException e) {
            // Nothing to do (id 0)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. Tapping therefore delivers the latest id rather than the one from an
        // earlier message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, idNotificaInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(idNotificaInt, notificationBuilder.build());
    }
}
