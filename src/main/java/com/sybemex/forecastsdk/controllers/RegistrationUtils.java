package com.sybemex.forecastsdk.controllers;

import android.content.Context;

public class RegistrationUtils {

    /**
     * Readies the alerts client with its stored registration, so alert state is known before
     * startup runs.
     */
    public static void initializeServerApi(Context context) {
        ServerApi.getInstance().initialize(context);
        ServerApi.getInstance().load();
    }
}
