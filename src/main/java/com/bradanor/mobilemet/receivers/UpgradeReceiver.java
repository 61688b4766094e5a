package com.bradanor.mobilemet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.services.LocationUpdateService;
import com.bradanor.mobilemet.utils.Logger;

/**
 * UpgradeReceiver restarts the location update service
 * whenever an upgrade is detected.
 */

public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // log update
        Logger.iLog("BaronWx:Upgrade", "Upgrade detected");

        // start location service
        Intent myIntent = new Intent(context, LocationUpdateService.class);
        // Each upgrade broadcast starts the service again; if it is already running, this only
        // delivers another onStartCommand.
        context.startService(myIntent);
    }
}
