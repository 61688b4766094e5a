/*
 * Keeps the user's alert account marked active by sending a PUT ping to the server while the
 * service runs. onCreate reads the stored alert credentials and the "enabled" flag and stops the
 * service when either is missing; otherwise it starts an hourly self-repeating schedulePing on the
 * main-thread handler. schedulePing only sends a ping when none is running and the last successful
 * one is at least a week old, doing the network call on an AsyncTask whose result updates the
 * shared pingInProgress and lastPingTime fields. onDestroy removes the hourly callback and cancels
 * location updates for the SERVICE source.
 */
package com.bradanor.mobilemet.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.webapi.BaronWebConnector;
import com.tennesseevalleynow.R;

import java.io.IOException;
import java.util.Locale;

/**
 * This service is run alongside the app. It periodically pings
 * the server for the user's alert account.
 */
public class LocationUpdateService extends Service {
    private final Handler handler = new Handler();
    private SybeMexApplication app;
    private BaronWebConnector webConnector;
    private Runnable pingRunnable;
    private boolean pingInProgress = false;
    /**
     * Account id read from the stored alert credentials and used in the ping path.
     */
    private int saftnetId = -1;
    /**
     * Time of the last successful ping; starting at 0 makes the first schedulePing call always
     * send a ping.
     */
    private long lastPingTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the service goes foreground with a blank notification on its own
        // channel before any other setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "channel-baron";
            String channelName = "Baron Critical Wx";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            startForeground(1, notification);
        }

        app = (SybeMexApplication) getApplication();
        webConnector = app.getBaronWebConnector();
        MyPrefsDatabase.AlertCredentials credentials =
                app.getPrefsDatabase().getAlertCredentials(getString(R.string.hostName), getString(R.string.baronKeystoreKey));

        if(credentials == null) {
            Logger.iLog("BaronWx:LocUpdate", "No alert credentials -- canceling location service");
            stopSelf();
            return;
        } else {
            saftnetId = credentials.saftnetID;
            // Alerting must be explicitly enabled in the "AlertConfiguration" preferences; a
            // missing flag counts as disabled.
            if(!getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
                Logger.iLog("BaronWx:LocUpdate", "Alerting not enabled -- canceling location service");
                stopSelf();
                return;
            }
        }

        // The runnable only calls schedulePing, which reposts this runnable, giving a repeating
        // hourly check.
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                schedulePing();
            }
        };
        schedulePing();

        Logger.iLog("BaronWx:LocUpdate",
                String.format("Tracking locations for account ID %1$d",
                credentials.saftnetID));
    }

    /**
     * Checks on each hourly tick whether a ping is due and sends it in the background; the next
     * tick is posted first so the cycle continues even when this call returns early.
     */
    private void schedulePing() {
        handler.postDelayed(pingRunnable, (long)/*1h*/ 1000 * 60 * 60);
        if(pingInProgress) {
            return;
        }

        final long now = System.currentTimeMillis();
        final long expiryPeriod = /*one week*/ (long) 1000 * 60 * 60 * 24 * 7;
        final boolean expired = now - lastPingTime >= expiryPeriod;

        if(!expired) {
            // Breaks the elapsed time into units only for the log line; for example 93784 seconds
            // gives 4 sec, 1563 minutes (3 min), 26 hours (2 hr) and 1 day, logged as "1 days, 2
            // hours".
            final int seconds = (int) ((now - lastPingTime)/(long)1000);
            final Object[] timeAgo = new Object[1];
            final int sec = seconds%60;
            final int minutes = seconds/60;
            final int min = minutes%60;
            final int hours = minutes/60;
            final int hr = hours%24;
            final int days = hours/24;

            if(days > 0) {
                timeAgo[0] = String.format(Locale.US, "%d days, %d hours", days, hr);
            } else if(hr > 0) {
                timeAgo[0] = String.format(Locale.US, "%d hours, %d minutes", hr, min);
            } else {
                timeAgo[0] = String.format(Locale.US, "%d minutes, %d seconds", min, sec);
            }

            Logger.iLog("BaronWx:LocUpdate", String.format("Skipping ping (last one was %s ago)", timeAgo));
            return;
        } else {
            Logger.iLog("BaronWx:LocUpdate", "Pinging server");
        }

        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                BaronWebConnector.Request request = new BaronWebConnector.Request(String.format(Locale.US, "saftnet/accounts/%1$d/ping", saftnetId));
                request.setServer(BaronWebConnector.TargetServer.MOBILE);
                request.setMethod(BaronWebConnector.Method.PUT);

                try {
                    webConnector.fetchBlob(request);
                    // Any non-null object marks success to onPostExecute; null marks a failed
                    // request.
                    return new Object();
                } catch(IOException e) {
                    Logger.eLog("BaronWx:LocUpdate", String.format("Error: %1$s", e.getMessage()));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object response) {
                super.onPostExecute(response);

                pingInProgress = false;
                if(response != null) {
                    // Records the time the ping was scheduled, and only on success, so a failed
                    // ping is retried on the next hourly tick.
                    lastPingTime = now;
                }
            }
        }.execute();
        // Set right after execute on the main thread; onPostExecute also runs on the main thread,
        // so it cannot clear the flag before this line.
        pingInProgress = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.iLog("BaronWx:LocUpdate", "Service stopped");
        // Stops the hourly cycle so no ping is scheduled after the service is gone.
        handler.removeCallbacks(pingRunnable);
        app.cancelLocationUpdates(SybeMexApplication.UpdateRequestSource.SERVICE);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service runs only when started.
        return null;
    }
}
