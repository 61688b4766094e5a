/*
 * Drives a once-a-minute refresh of a notification service. setAlarm registers a repeating alarm
 * whose broadcast comes back to this receiver, and it stores the service in a static field.
 * onReceive calls update on that service only while the screen is on. cancelAlarm removes the
 * alarm and clears the service. The static alarmSet flag turns repeat setAlarm calls into no-ops
 * until cancelAlarm runs, so the first service passed in stays in use.
 */
package com.bradanor.mobilemet.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.bradanor.mobilemet.services.NotificationTempService;

public class NoteBarUpdateTimer extends BroadcastReceiver {

    private static NotificationTempService tempService;
    private static boolean alarmSet;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.iLog("BaronWx:NoteBarTemp", "Alarm intent received");

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen on, so the update still goes ahead.
        boolean isScreenOn = powerManager == null || powerManager.isScreenOn();

        // We only want to update the note bar if the device screen is
        // currently on.
        if (!isScreenOn || tempService == null)
            return;
        else
            Logger.iLog("BaronWx:NoteBarTemp", "UPDATING NOTE BAR");

        tempService.update(context);
    }

    public static void setAlarm(Context context, NotificationTempService svc) {
        if (alarmSet)
            return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, NoteBarUpdateTimer.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // RTC alarms do not wake a sleeping device. The first broadcast is due at once, then every
        // 60000 ms, which is one minute.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60000, pendingIntent);
        alarmSet = true;
        tempService = svc;
        Logger.iLog("BaronWx:NoteBarTemp", "Alarm set");
    }

    public static void cancelAlarm(Context context) {
        if (alarmSet) {
            Intent alarmIntent = new Intent(context, NoteBarUpdateTimer.class);
            // This is built exactly as in setAlarm (same receiver class, request code 0) so that
            // AlarmManager matches that PendingIntent and cancels the alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            alarmSet = false;
            tempService = null;
            Logger.iLog("BaronWx:NoteBarTemp", "Alarm canceled");
        }
    }
}
