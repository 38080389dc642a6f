/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry here serves: only the
 * scope that the app asks a token for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
