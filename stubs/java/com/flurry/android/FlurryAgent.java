// Stand-in for the Flurry analytics SDK (not served here): sessions are only logged locally.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init " + apiKey);
    }

    /**
     * This stub ignores the apiKey and logs only the context's class name.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }
}
