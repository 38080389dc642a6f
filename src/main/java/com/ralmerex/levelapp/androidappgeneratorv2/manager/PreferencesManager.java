/*
 * Wraps the app's default SharedPreferences to keep the device token and a first-run flag. Each
 * setter writes with commit, so the value is saved when the setter returns.
 */
package com.ralmerex.levelapp.androidappgeneratorv2.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {

    public static final String KEY_DEVICE_TOKEN = "KEY_DEVICE_TOKEN";
    public static final String KEY_FIRST_RUN = "KEY_FIRST_RUN";

    private SharedPreferences sharedPreferences;

    public PreferencesManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_DEVICE_TOKEN, deviceToken);
        editor.commit();
    }

    public String getDeviceToken() {
        // Returns null until a token has been saved.
        return sharedPreferences.getString(KEY_DEVICE_TOKEN, null);
    }

    public void setFirstRun(boolean firstRun) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_FIRST_RUN, firstRun);
        editor.commit();
    }

    public boolean isFirstRun() {
        // Defaults to true, so the app counts as being on its first run until setFirstRun(false)
        // has been saved.
        return sharedPreferences.getBoolean(KEY_FIRST_RUN, true);
    }
}
