/*
 * Serves current weather conditions for a numbered slot through a ContentProvider and caches one
 * row per id in an SQLite table named current. Only query does any work. For a URI of the form
 * current/<id>?lat=..&lon=.., it reads the cached row and returns it unchanged when the
 * coordinates match and the row is still fresh. Otherwise it calls the web API, first for the
 * location's time zone if the coordinates changed and then for the nearest METAR report, stores a
 * fresh row and returns a new cursor over it. The insert, update, delete and getType entry points
 * do nothing, and any failure inside query turns into a null cursor.
 */
package com.bradanor.mobilemet.utils.weather;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class WeatherDataProvider extends ContentProvider {

	
	public static String AUTHORITY = "com.tennesseevalleynow.wxdata";
	public static final String CONTENT_OBSERVER_URI = "content://" + AUTHORITY;

	public static final String CURRENT_CONDITIONS_URI = CONTENT_OBSERVER_URI + "/current";
	
	/**
	 * Code 1 matches the bare current path and code 2 matches current/<id>; query acts only on
	 * code 2, so code 1 and unmatched URIs get null.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "current", 1);
		uriMatcher.addURI(AUTHORITY, "current/*", 2);

	}
	
	static String getDatabaseName(){
		return "wxdata.db";
	}
	
	/**
	 * Default projection built from the WxCols constants, used when the caller passes none.
	 */
	private static final String[] projection = Util.getNames(WeatherDataProvider.WxCols.values());
	
	public static final String TAG = "BaronWx:Provider";
	
	/**
	 * Columns in the order of the create-table statement. query reads columns by ordinal (ts 1,
	 * lat 2, lon 3, tz 4), so any projection must list them in this order.
	 */
	public enum WxCols{
		_id,
		ts,
		lat,
		lon,
		tz,
		tmp,
		wxdesc,
		wxcode,
		day
	}

	private DatabaseHelper dbHelper;
	private ArrayList<ContentObserver> observers = new ArrayList<ContentObserver>();
	private Object lock = new Object();
	
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
        Logger.wLog(TAG, "WeatherDataProvider created");
		return true;
	}
		
	/**
	 * Schema version 1. onCreate and onUpgrade both go through createTables, which drops the table
	 * first, so an upgrade discards every cached row instead of migrating it.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context ctx) {
			super(ctx, WeatherDataProvider.getDatabaseName(), null, 1);
		}

        @Override
        public final void onCreate(SQLiteDatabase db)
        {
        	createTables(db);
        }

        private static void createTables(SQLiteDatabase db)
        {
            db.execSQL("drop table if exists " + "current" );
            db.execSQL("create table " + "current (_id integer primary key autoincrement, ts integer not null, lat real not null, lon real not null, tz varchar not null, tmp varchar not null, wxdesc varchar not null, wxcode integer not null, day integer not null)");
        }


        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        	createTables(db);
        }

	}
	
	
	
	/**
	 * Returns an open cursor that the caller must close, or null for any failure and for any URI
	 * other than current/<id>.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SybeMexApplication app = SybeMexApplication.getInstance();
		BaronWebConnector webConnector = app.getBaronWebConnector();
		Cursor cursor = null;
		try {
		        
			switch (uriMatcher.match(uri)) {
			case 2:
				// A non-numeric id or a missing or malformed lat or lon throws here; the generic
				// handler catches it and the query returns null.
				int id = Integer.valueOf(uri.getLastPathSegment());
				
		        double lat = Double.valueOf(uri.getQueryParameter("lat"));
                double lon = Double.valueOf(uri.getQueryParameter("lon"));
	        
		        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		    	// The id filter is ANDed with any caller selection, and since _id is the primary
		    	// key at most one row matches.
		    	queryBuilder.appendWhere(String.format("_id = %d", id));
		        queryBuilder.setTables("current");
		        
		        if (projection == null)
		        	projection = WeatherDataProvider.projection;

		        SQLiteDatabase db = dbHelper.getReadableDatabase();
		        
		       	cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		       	boolean sameLocation = false;
		        if (cursor.moveToFirst())
		        {
			        double existingLat = cursor.getDouble(WxCols.lat.ordinal());
			        double existingLon = cursor.getDouble(WxCols.lon.ordinal());
			        // The coordinates match when both differ by under 0.000001, the precision of
			        // the %.6f formatting used for requests; a request at 35.0000004 against a
			        // stored 35.0 counts as the same place.
			        sameLocation = Math.abs(existingLat - lat) < 0.000001 && Math.abs(existingLon - lon) < 0.000001;
		        }
		        
		        String tz = null;
		        if (!sameLocation){
		        	// A changed location needs its zone name, fetched from the UTC-offset report
		        	// for these coordinates and the current time; if any level of the response is
		        	// missing, an IOException aborts the query, so no row is written without a tz.
		        	String params = String.format(Locale.US, "lat=%1$.6f&lon=%2$.6f&utc=%3$s", lat, lon, BaronTextProducts.xmlDateTimeFormat.format(new Date()));
                    BaronWebConnector.Request request = new BaronWebConnector.Request("reports/utcoffset/datetime.json");
                    request.setParams(params);
                    BaronTextProducts.UTCOffsetResult utcOffsetResult = webConnector.fetchJson(request, BaronTextProducts.UTCOffsetResult.class);
                    if(utcOffsetResult != null && utcOffsetResult.utc_offset != null && utcOffsetResult.utc_offset.data != null && utcOffsetResult.utc_offset.data.zoneinfo_name != null)
                        tz = utcOffsetResult.utc_offset.data.zoneinfo_name;
		            else
		            	throw new IOException("Invalid UTC query result");
			    }
		        else
		        {
		        	// cached conditions stay current for five minutes
		        	boolean gotCurrentCond = false;
		        	if (cursor.moveToFirst()){
		        		long ts = cursor.getLong(WxCols.ts.ordinal());
		        		long now = System.currentTimeMillis();
		        		// Rejects future timestamps as well as old ones: with now at 1,000,000 ms,
		        		// a ts of 750,000 is fresh (700,000 ≤ ts ≤ now) and a ts of 650,000 is
		        		// stale.
		        		gotCurrentCond = ts <= now && now - 300000 <= ts;
		        	}
		        	if (gotCurrentCond)
			        {
			        	// Returned open and positioned on the first row; the caller owns it.
			        	return cursor;
			        }
		        	
	                // Reached only with sameLocation true, which required moveToFirst to succeed,
	                // so the stored tz is reused and the zone lookup is skipped.
	                if (!cursor.moveToFirst())
	                    tz = null;
	                else
	                    tz = cursor.getString(WxCols.tz.ordinal());
		        }
		        // Closed before the refresh; a new cursor is created after the write.
		        cursor.close();
		        {
					// Asks for the nearest METAR report within the given radius and age limits; an
					// incomplete response aborts with IOException before anything is stored.
					String params = String.format(Locale.US, "lat=%1$.6f&lon=%2$.6f&within_radius=100&max_age=70", lat, lon);
                    BaronWebConnector.Request request = new BaronWebConnector.Request("reports/metar/nearest.json");
                    request.setParams(params);
                    BaronTextProducts.Metar metarResult = webConnector.fetchJson(request, BaronTextProducts.Metar.class);
                    if (metarResult == null || metarResult.metars == null || metarResult.metars.data == null) throw new IOException("Invalid Metar report");
					BaronTextProducts.Metar.Report report = metarResult.metars.data;

					// The units follow the app's metric setting at refresh time, so a cached tmp
					// string keeps the old units until the row goes stale.
					Util.UnitsConversion units = SybeMexApplication.getInstance().getUseMetric() ? Util.METRIC_UNITS_CONVERSION : Util.ENGLISH_UNITS_CONVERSION;
					Calendar cal = Util.getLocalCalendar(tz);

                    Util.MetarWrapper metarWrapper = new Util.MetarWrapper(report, units, cal);
                    String tempString = metarWrapper.getTemperature();
					// Shortens the description before it is stored in wxdesc.
					String weather = metarWrapper.getWeather().replace("Thunderstorm", "T'storm");
					int weatherCode = metarWrapper.getWeatherCode();
                    metarWrapper.getWeatherImages();
					boolean isDaylight = metarWrapper.getDaylight();

					ContentValues values = new ContentValues();
			        values.put("_id", id);
			        values.put("ts", System.currentTimeMillis());
			        values.put("lat", lat);
			        values.put("lon", lon);
			        values.put("tz", tz);
			        values.put("tmp", tempString);
			        values.put("wxdesc", weather);
			        values.put("wxcode", weatherCode);
			        values.put("day", isDaylight ? 1 : 0);

			        // Because _id is the primary key, replace either inserts the slot's row or
			        // overwrites the existing one, which resets ts to now.
			        db.replace("current", null, values);
			                   		        	
			        // Re-runs the same builder so the caller sees the row just written, filtered
			        // by the same selection.
			        cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		            return cursor;
		        }        
			}
		}
		catch (BaronWebConnector.RequestFailedException failedException) {
			// An access-key failure makes the application reset that key; the query still returns
			// null.
			if(failedException.invalidAccessKey())
                app.resetAccessKey(failedException.getAccessKey());
			if (cursor != null)
				cursor.close();
            return null;
        }
		catch (Exception e) {
			Logger.eLog(TAG, "Weather query failed", e);
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Writes happen only inside query; these entry points do nothing, and getType gives no MIME
	 * type.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
