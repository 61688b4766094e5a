// Stand-in for Google Cloud Messaging (play-services-gcm is not served, and the service is gone):
// the registration token is made on the device and kept, so it stays the same. Messages arrive
// as the "com.google.android.c2dm.intent.RECEIVE" broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = "token:" + senderIds[0];
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
