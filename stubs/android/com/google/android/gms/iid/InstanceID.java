/*
 * Stand-in for Google's instance ID service (play-services-iid), which no registry here serves. A
 * token for a sender and scope is made once per install and kept in the app's private
 * preferences, so later calls give the same one.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences preferenze;

    private InstanceID(Context context) {
        preferenze = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * extras is ignored and nothing goes online. The real getToken blocks on a server request and
     * throws IOException when that fails.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String chiave = authorizedEntity + "|" + scope;
        String token = preferenze.getString(chiave, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (!preferenze.edit().putString(chiave, token).commit()) {
                throw new IOException("Token non salvato");
            }
        }
        return token;
    }
}
