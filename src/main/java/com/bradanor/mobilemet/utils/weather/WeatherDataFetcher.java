/*
 * Holds the weather-fetching state: the web connector, executor and a task gate given at
 * construction, a list of update listeners, the current data location and the units conversion.
 * The constructor builds three forecast-SDK listener objects, which are handed out through
 * getters. Only the device-location listener acts: it records a newly geocoded device position in
 * lastLocation when no location query is set and the device has moved far enough. The location
 * field starts as a DummyLocation whose time zone record has no name, so getTimeZone returns null.
 * The listener list is a plain ArrayList with no locking.
 */
package com.bradanor.mobilemet.utils.weather;

import android.os.Handler;
import android.util.SparseArray;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.bradanor.webapi.Util;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManagerListener;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class WeatherDataFetcher {
	/**
	 * Observer contract kept in updateListeners through addUpdateListener and
	 * removeUpdateListener.
	 */
	public interface UpdateListener
    {
        void onUpdate();
    }

    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    private static final Util.EvenSimplerDateFormat dateFormat = new Util.EvenSimplerDateFormat("yyyy-MM-DD", utcTimeZone);
    private SybeMexApplication application;
    private final BaronWebConnector webConnector;
    private final ScheduledThreadPoolExecutor executor;
    private final com.bradanor.mobilemet.Util.TaskGate taskGate;
    private final ArrayList<WeatherDataFetcher.UpdateListener> updateListeners = new ArrayList<WeatherDataFetcher.UpdateListener>();

    /**
     * Last device position accepted by deviceManagerListener; null means the next geocoded
     * position is accepted without a distance check.
     */
    private BSLocationModel lastLocation;
    private BSDeviceManagerListener deviceManagerListener;
    private BSFavLocManagerListener favLocManagerListener;
    private BSActiveLocationManagerListener activeManagerListener;

    public BSFavLocManagerListener getLocManagerListener()
    {
    	return favLocManagerListener;
    }

    public BSDeviceManagerListener getDeviceManagerListener()
    {
    	return deviceManagerListener;
    }

    public BSActiveLocationManagerListener getActiveManagerListener(){
    	return activeManagerListener;
    }

    public WeatherDataFetcher(BaronWebConnector connector, ScheduledThreadPoolExecutor executor, Handler handler, SybeMexApplication application){
    	this.application = application;
    	webConnector = connector;
        this.executor = executor;
        taskGate = new com.bradanor.mobilemet.Util.TaskGate(executor, 7);

        deviceManagerListener = new BSDeviceManagerListener() {
			@Override
			public void currentLocationGeocoded(BSDeviceLocationModel deviceLocation) {
				BSDeviceLocationModel loc = deviceLocation;

				// A position is accepted only while locationQuery is empty, and only if none was
				// recorded yet or it lies more than 2000 (in distanceTo's units) from the last
				// one; a move of 1500 keeps the old lastLocation.
				boolean isUpdate = false;
				if(WeatherDataFetcher.this.locationQuery.length() == 0){
					if(WeatherDataFetcher.this.lastLocation == null){
						isUpdate = true;
					}
					else if(WeatherDataFetcher.this.lastLocation.distanceTo(loc) > 2000){
						isUpdate = true;
					}
				}
				else
					lastLocation = null;

				if(isUpdate){
					if(loc == null){
					}
					else{
						double nLat = loc.getLatitude();
						double nLon = loc.getLongitude();

						Logger.wLog("DbgLoc", String.format("New activeLoc: %1$.6f %2$.6f", loc.getLatitude(), loc.getLongitude()));
					}
					// A null loc also lands here and leaves lastLocation null, so the next call
					// accepts whatever position arrives.
					WeatherDataFetcher.this.lastLocation = loc;
				}
			}
		};
		// Every callback is a no-op; getLocManagerListener returns this instance.
		favLocManagerListener = new BSFavLocManagerListener() {
			@Override
			public void alertTappedForLocation(BSLocationModel location) {

			}

			@Override
			public void currentLocationAdded() {

			}

			@Override
			public void locationAdded(BSLocationModel bsLocationModel) {

			}

			@Override
			public void locationDeleted(String s) {

			}

			@Override
			public void locationDisabled(BSLocationModel bsLocationModel) {

			}

			@Override
			public void locationEnabled(BSLocationModel bsLocationModel) {

			}

			@Override
			public void locationsRearranged() {

			}
		};
		activeManagerListener = new BSActiveLocationManagerListener() {
			@Override
			public void activeLocationChanged(BSLocationModel location) {
		    	String nUuid = location.getUuid();
				double dLat = location.getLatitude();
				double dLon = location.getLongitude();
			}

			@Override
			public void selectedLocationChanged(BSLocationModel location) {

			}
		};
    }


    public void addUpdateListener(WeatherDataFetcher.UpdateListener listener)
    {
        updateListeners.add(listener);
    }

    public void removeUpdateListener(WeatherDataFetcher.UpdateListener listener)
    {
        updateListeners.remove(listener);
    }

    
    /**
     * Forecasts keyed by int in a SparseArray and stamped with a date; fcst stays null until
     * filled.
     */
    public static class ZoneForecastTable
    {
        public Date date;
        public SparseArray<BaronTextProducts.ZoneForecast.Forecast> fcst = null;
    }

    public static class TimeZoneName
    {
        public int tzOffset;
        public String tzname;
        public Date date;
    }
    
    public interface QueryableLocation
    {
        String getId();
        /** location attributes */
        double getLatitude();
        double getLongitude();
    }

    /**
     * BSLocationModel created at 0,0 with only an id, carrying cached time zone, date and forecast
     * data; getTimeZoneName returns null while no TimeZoneName is attached, and the record's own
     * tzname may also be null.
     */
    private class DataLocation extends BSLocationModel
    {
        protected int cacheVersion = 0;
        protected Date date = null;
        protected TimeZoneName timeZoneName = null;
        protected ZoneForecastTable zoneForecastTable = null;

        public boolean valid = true;

        public DataLocation(String id)
        {
            super(0, 0, id, null, null);
        }

        public final String getTimeZoneName()
        {
            if (timeZoneName != null)
            {
                return timeZoneName.tzname;
            }
            return null;
        }
    }

    // initialized before dummyLocation, whose constructor uses it
    private final GregorianCalendar calendar = new GregorianCalendar(utcTimeZone);

    private final DummyLocation dummyLocation = new DummyLocation();

    private DataLocation location = dummyLocation;

    private com.bradanor.mobilemet.Util.UnitsConversion unitsConversion = com.bradanor.mobilemet.Util.ENGLISH_UNITS_CONVERSION;
    
    private String locationQuery = "";

    public boolean isLocationQueryInProgress()
    {
        return false;
    }

    public com.bradanor.mobilemet.Util.UnitsConversion getUnitsConversion()
    {
        return unitsConversion;
    }
    
    /**
     * Delegates to the current location; for the DummyLocation the result is null, because its
     * TimeZoneName is created without a name.
     */
    public String getTimeZone()
    {
        return location.getTimeZoneName();
    }

    /**
     * Placeholder location with an empty id, an empty time zone record and a date one hour ahead.
     */
    private final class DummyLocation extends DataLocation
    {
        public DummyLocation()
        {
            super("");

            // Resets the shared UTC calendar to today at 12:00:00.000 UTC as a side effect of
            // constructing the placeholder.
            calendar.setTime(new Date());
            calendar.set(GregorianCalendar.HOUR_OF_DAY, 12);
            calendar.set(GregorianCalendar.MINUTE, 0);
            calendar.set(GregorianCalendar.SECOND, 0);
            calendar.set(GregorianCalendar.MILLISECOND, 0);

            // Uses the device's default time zone and rounds up to the next whole hour: at 14:37
            // local time, minutes, seconds and milliseconds are zeroed to 14:00 and one hour is
            // added, so date becomes 15:00.
            GregorianCalendar gc = new GregorianCalendar();
            gc.set(GregorianCalendar.MINUTE, 0);
            gc.set(GregorianCalendar.SECOND, 0);
            gc.set(GregorianCalendar.MILLISECOND, 0);
            gc.add(GregorianCalendar.HOUR_OF_DAY, 1);

            date = gc.getTime();

            timeZoneName = new TimeZoneName();
        }
    }


}
