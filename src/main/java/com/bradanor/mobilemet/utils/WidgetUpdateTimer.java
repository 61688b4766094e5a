/*
 * Redraws weather widgets once a minute. setAlarm schedules a repeating alarm that broadcasts back
 * to this receiver, and onReceive calls WeatherWidget.updateAll when the screen is on or
 * WeatherWidgetProvider allows updates with the screen off. The static alarmSet flag stops
 * setAlarm from scheduling twice in one process, and cancelAlarm clears it.
 */
package com.bradanor.mobilemet.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.bradanor.mobilemet.utils.weather.WeatherWidgetProvider;
import com.bradanor.mobilemet.views.weather.WeatherWidget;

public class WidgetUpdateTimer extends BroadcastReceiver {

    private static boolean alarmSet;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.iLog("BaronWx:Widget", "Alarm intent received");

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen on, so the widgets are still redrawn.
        boolean isScreenOn = powerManager == null || powerManager.isScreenOn();

        // We only want to update/re-draw the widget if the device screen is
        // currently on (unless preference is set otherwise).
        if (isScreenOn || WeatherWidgetProvider.shouldUpdateIfScreenIsOff()) {
            Logger.iLog("BaronWx:Widget", "UPDATING WIDGETS");
            WeatherWidget.updateAll(context);
        }
    }

    public static void setAlarm(Context context) {
        if (alarmSet)
            return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, WidgetUpdateTimer.class);
        // Request code 0 and the same receiver class must match cancelAlarm, or that method would
        // build a different PendingIntent and leave this alarm running.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // RTC alarms do not wake a sleeping device. The first broadcast is due at once, then every
        // 60000 ms, which is one minute.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60000, pendingIntent);
        alarmSet = true;
        Logger.iLog("BaronWx:Widget", "Alarm set");
    }

    /**
     * Cancels whatever alarmSet reads: the alarm outlives the process that set it, and cancelling
     * when there is none does nothing.
     */
    public static void cancelAlarm(Context context) {
        Intent alarmIntent = new Intent(context, WidgetUpdateTimer.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Resetting the flag lets the next setAlarm schedule again, even when this process never
        // set it.
        alarmSet = false;
        Logger.iLog("BaronWx:Widget", "Alarm canceled");
    }
}
