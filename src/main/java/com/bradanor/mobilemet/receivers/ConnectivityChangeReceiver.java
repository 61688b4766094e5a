/*
 * Handles connectivity broadcasts and passes a has-internet flag to the single listener stored in
 * the static connectionReceiverListener field. When that field is null, nobody is told.
 * showNotification separately posts a notification whose tap and action button both open
 * NoInternetActivity with the flag as an extra.
 */
package com.bradanor.mobilemet.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import com.bradanor.mobilemet.views.NoInternetActivity;
import com.tennesseevalleynow.R;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    public interface ConnectionChangeListener {
        public void onNetworkConnectionChanged(boolean hasInternet);
    }

    /**
     * Static and single-valued: assigning it replaces any earlier listener, and every receiver
     * instance calls the same one.
     */
    public static ConnectionChangeListener connectionReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Any non-null active network counts as having internet; getActiveNetworkInfo returns null
        // when no network is active.
        boolean hasInternet = activeNetInfo != null;

        if (!hasInternet) {
            if (ConnectivityChangeReceiver.connectionReceiverListener != null) {
                ConnectivityChangeReceiver.connectionReceiverListener.onNetworkConnectionChanged(false);
            }
        } else {
            if (ConnectivityChangeReceiver.connectionReceiverListener != null) {
                ConnectivityChangeReceiver.connectionReceiverListener.onNetworkConnectionChanged(true);
            }
        }
    }

    public void showNotification(Context context, boolean hasInternet) {
        Intent notificationIntent = new Intent(context, NoInternetActivity.class);
        notificationIntent.putExtra("hasInternet", hasInternet);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // overwrites its hasInternet extra with the latest value.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setTicker("No Internet")
                .setContentTitle("Test")
                .setContentText("No Internet")
                .addAction(R.drawable.ic_launcher, "Action Button", intent)
                .setContentIntent(intent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the previous notification instead of adding
        // another.
        nm.notify(0, builder.build());
    }
}
