package com.bradanor.mobilemet.utils.weather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.views.weather.WeatherWidget;

import java.util.Date;

public class WeatherWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Holds the moment of the last update. It is static, so it lasts only for the process. Null
	 * means no update has been recorded.
	 */
	private static Date lastUpdate = null;
	
	public static Date getLastUpdate() {
		return lastUpdate;
	}
	
	public static void setLastUpdate(Date date) {
		lastUpdate = date;
	}
	
	public static boolean shouldUpdateIfScreenIsOff() {
		Date now;
		Date anchor;
		
		// With no recorded update, updating is always allowed.
		if (getLastUpdate() == null) return true;
		
		now = new Date();
        anchor = getLastUpdate();

        long millisInterval = now.getTime() - anchor.getTime();

        // Refresh once at least 20 minutes have passed.
        int secondsSinceLastUpdate = (int)(millisInterval / 1000.0);
        return secondsSinceLastUpdate >= 20 * 60;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);	
		Logger.iLog("BaronWx:Widget", "onUpdate");

		// While the screen is off, only update when the last update is at least 20 minutes old.
		final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// If PowerManager is unavailable, the screen is treated as on, so the update goes ahead.
		final boolean screenOn = pm != null ? pm.isScreenOn() : true;

		if (screenOn || WeatherWidgetProvider.shouldUpdateIfScreenIsOff()) {
			Logger.iLog("BaronWx:Widget", "UPDATING WIDGETS (provider)");
			WeatherWidget.updateAll(context, appWidgetManager, appWidgetIds);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
        Logger.dLog ("BaronWx:Widget", "onReceive() " + intent.getAction());
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Logger.iLog("BaronWx:Widget", "onDeleted");
        // Lets WeatherWidget drop whatever it holds for the removed widget ids.
        WeatherWidget.close(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Logger.iLog("BaronWx:Widget", "onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Logger.iLog("BaronWx:Widget", "onEnabled");
	}
	
}
