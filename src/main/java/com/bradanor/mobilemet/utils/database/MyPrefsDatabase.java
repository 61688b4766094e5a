/*
 * Wraps the app's ContentResolver to read and write preferences through PrefsProvider URIs: saved
 * places, an options row, and auth rows keyed by host and parentKey that hold a key pair and alert
 * credentials. Every method except getPlaces opens and closes its own cursor. getAuth asks the
 * provider to create a key when none is found, then polls for it. migrateFromUAtoASNS reads the
 * stored alert credentials, gets a GCM registration id on a background task, posts it to
 * notices/register, and writes the new credentials back through setAlertCredentials.
 */
package com.bradanor.mobilemet.utils.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.PrefsProvider;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonParseException;
import com.tennesseevalleynow.R;

import java.io.IOException;

/**
 * Preference database manager. Reads from/writes to app database.
 *
 */
@SuppressWarnings("unused")
public class MyPrefsDatabase {

	/**
	 * Readers use positional getters, so column order matters: addPlace reads index 0 as the id
	 * and index 1 as the name.
	 */
	private static final String[] placeColumns = {
		"_id", "name", "lat", "lon", "country"};
	/**
	 * getOptions reads positions 0 to 10 in this order, so reordering shifts values into the wrong
	 * Options fields.
	 */
	private static final String[] optionColumns = {
		"usemetric", "tab", "place", "name", "lat", "lon", "country", "satellite", "product", "legends", "gpsmode"};
    /**
     * queryAuthPair returns the key as the pair's first value and the secret as its second.
     */
    private static final String[] authColumns = {
        "key", "secret"};

    private ContentResolver resolver;

    public MyPrefsDatabase(Context context) {
        resolver = context.getContentResolver();
    }

	/**
	 * The release of the returned reservation does nothing; migrateFromUAtoASNS releases it in
	 * onPostExecute.
	 */
	public Util.Reservation getReservation() {
        return new MyPrefsDatabase.NoOpReservation();
	}
	/**
	 * Rows come back sorted by name. The caller owns the returned cursor and must close it.
	 */
	public Cursor getPlaces() {
        return resolver.query(PrefsProvider.PLACES_URI, placeColumns, null, null, "name");
	}
	
	/**
	 * Returns the id of an existing place with the same name, otherwise inserts a new one. For
	 * example, if "Nashville" is stored with _id 4, addPlace("Nashville", ...) returns "4" and
	 * leaves the stored lat and lon unchanged.
	 */
	public String addPlace(String name, double lat, double lon, String country) {
        Cursor c = getPlaces();
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            for (;;) {
                // equals is exact, so names differing only in case or spacing are stored as
                // separate places.
                if (c.getString(1).equals(name)) {
                    String id = c.getString(0);
                    c.close();
                    return id;
                }
                // Checking isLast before moveToNext stops the loop after the final row instead of
                // stepping past it.
                if (c.isLast()) {
                    break;
                }
                c.moveToNext();
            }
        }
        // Closes the cursor on the no-match path, since the match path closed it before returning.
        if (c != null)
            c.close();

        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("lat", lat);
        cv.put("lon", lon);
        cv.put("country", country);

        // The new id is the last segment of the returned row URI; a URI ending in /7 yields "7".
        return resolver.insert(PrefsProvider.PLACES_URI, cv).getLastPathSegment();
	}
	
	public void deletePlace(String id) {
		// Builds an item URI by appending the id to PLACES_URI, so only that place's row is
		// targeted.
		Uri uri = Uri.parse(PrefsProvider.PLACES_URI + "/" + id);
        resolver.delete(uri, null, null);
	}
	
	private static final class NoOpReservation implements Util.Reservation {
		@Override
		public void release() {
			// do nothing
		}
	}

	/**
	 * Booleans are stored as 1 or 0, and the place is stored only by id. The name, lat, lon and
	 * country columns that getOptions reads are not written here.
	 */
	public void setOptions(boolean useMetric, int tabIndex, String placeId, boolean isSatelliteView, int whichProduct, boolean showLegends, int gpsMode) {
        ContentValues cv = new ContentValues();
		cv.put("usemetric", useMetric ? 1 : 0);
		cv.put("tab", tabIndex);
		cv.put("place", placeId);
		cv.put("satellite", isSatelliteView ? 1 : 0);
		cv.put("product", whichProduct);
		cv.put("legends", showLegends ? 1 : 0);
		cv.put("gpsmode", gpsMode);


        resolver.update(PrefsProvider.OPTIONS_URI, cv, null, null);

    }
	
	/**
	 * placeLat and placeLon are not final, so unlike the other fields they can be reassigned after
	 * construction.
	 */
	public static class Options {
		public final boolean useMetric;
		public final int tabIndex;
		public final String placeId;
		public final String placeName;
		public double placeLat;
		public double placeLon;
		public final String placeCountry;
		public final boolean useSatellite;
		public final int selectedProduct;
		public final boolean showLegends;
		public final int gpsMode;
		
		public Options(boolean useMetric, int tabIndex, String placeId, String placeName, double placeLat, double placeLon, String placeCountry, boolean useSatellite, int selectedProduct, boolean showLegends, int gpsMode) {
			this.useMetric = useMetric;
			this.tabIndex = tabIndex;
			this.placeId = placeId;
			this.placeName = placeName;
			this.placeLat = placeLat;
			this.placeLon = placeLon;
			this.placeCountry = placeCountry;
			this.useSatellite = useSatellite;
			this.selectedProduct = selectedProduct;
			this.showLegends = showLegends;
			this.gpsMode = gpsMode;
		}
	}
	
	/**
	 * Only the first row is read, and nonzero ints become true. With no row, the defaults are:
	 * metric off, tab 0, placeId "", satellite on, product -1, legends off, gpsMode 0.
	 */
	public Options getOptions() {
        Cursor c = resolver.query(PrefsProvider.OPTIONS_URI, optionColumns, null, null, null);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				return new Options(c.getInt(0) != 0, c.getInt(1), c.getString(2), c.getString(3), c.getDouble(4), c.getDouble(5), c.getString(6), c.getInt(7) != 0, c.getInt(8), c.getInt(9) != 0, c.getInt(10));
			} else {
				// Database is missing the defaults row
				return new Options(false, 0, "", null, 0, 0, null, true, -1, false, 0);
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * mailbox and registrationId are package-private; only saftnetID is public.
	 */
	public static class AlertCredentials {
		public int saftnetID;
		String mailbox;
		String registrationId;
		
		public AlertCredentials(int saftnetID, String mailbox, String registrationId) {
			this.saftnetID = saftnetID;
			this.mailbox = mailbox;
			this.registrationId = registrationId;
		}
	}
	
	/**
	 * Bound ? placeholders match both host and parentKey. The first matching row becomes (key,
	 * secret); null means no row.
	 */
	private Pair<String, String> queryAuthPair(String host, String parentKey) {
        String[] selectionArgs = { host, parentKey };
        Cursor c = resolver.query(PrefsProvider.AUTH_URI, authColumns, "host = ? and parentKey = ?", selectionArgs, null);

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				return new Pair<String, String>(c.getString(0), c.getString(1));
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}
	
	public Pair<String, String> getAuth(final String host, final String parentKey) {
		// Makes up to three attempts. A miss asks for a key, and later attempts first wait 3 s for
		// it before looking (and asking) again, so the worst case sleeps about 6 s before returning
		// null.
		for(int i = 0; i < 3; i++) {
			if(i > 0) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// An interrupt during the wait stops polling and returns null at once.
					return null;
				}
			}
			Pair<String, String> pair = queryAuthPair(host, parentKey);
			// A row whose key is null or empty counts as a miss, the same as no row.
			if(pair != null && pair.first != null &&  pair.first.length() > 0) {
				return pair;
			} else {
				if(i == 0) {
					Logger.wLog("BaronWx:Prefs", "Requesting new shared key");
				} else {
					Logger.eLog("BaronWx:Prefs", "New shared key creation failed -- retrying");
				}
				// From Honeycomb on, the insert runs on a background thread, so the next query can
				// run before it finishes; the sleep on later attempts gives it time. It goes to the
				// pool, as the serial queue may be held by the caller's own AsyncTask until this returns.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
						
						@Override
						public void run() {
							ContentValues cv = new ContentValues();
							cv.put("host", host);
							cv.put("parentKey", parentKey);
							resolver.insert(PrefsProvider.AUTH_URI, cv);
						}
					});
				} else {
					// Before Honeycomb the insert runs on the calling thread, so the next query
					// already sees its result.
					ContentValues cv = new ContentValues();
					cv.put("host", host);
					cv.put("parentKey", parentKey);
					resolver.insert(PrefsProvider.AUTH_URI, cv);
				}
			}
		}
		// Reached after three misses; the third miss still sends an insert, which nothing waits
		// for.
		return null;
	}


	/**
	 * Inserts a request row at once and does not wait or check for the result. Its parameter order
	 * (parentKey, host) is the reverse of getAuth's.
	 */
	public void generateNewAuthKeys(String parentKey, String host) {
		ContentValues cv = new ContentValues();
		cv.put("parentKey", parentKey);
		cv.put("host", host);
		resolver.insert(PrefsProvider.AUTH_URI, cv);
	}
	
	/**
	 * Returns false when getAlertCredentials finds no row or a saftnetID of 0. Otherwise it
	 * queries the same row again to inspect registrationID.
	 */
	public boolean checkIfAlertCredentialsNeedsToBeMigratedFromUAToASNS(String hostDescription, String parentKey){
		AlertCredentials alertCredentials = getAlertCredentials(hostDescription, parentKey);
		if (alertCredentials == null) {
			return false;
		}
		String[] selectionArgs = { hostDescription, parentKey };
        String[] columns = {"saftnetID", "mailbox", "registrationID"};
        Cursor c = resolver.query(PrefsProvider.AUTH_URI, columns, "host = ? and parentKey = ?", selectionArgs, null);

		boolean needsMigration = false;
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				String value = c.getString(2);
				int columnCount = c.getColumnCount();
				// A null registrationID is treated as length 0, so it also counts as needing
				// migration.
				int valueLength = null != value ? value.length() : 0;
				// Migration is needed when the registrationID column is missing, empty or null. A
				// missing credentials row returns false earlier.
				needsMigration = c.getColumnCount() < 3 || valueLength == 0;
				Logger.iLog("BaronWx:Prefs", "dd");
			}
		} finally {
			c.close();
		}
		return needsMigration;
	}

	/**
	 * Credentials are read on the calling thread, and migrate dereferences them, so callers must
	 * first get true from checkIfAlertCredentialsNeedsToBeMigratedFromUAToASNS.
	 */
	public void migrateFromUAtoASNS(final String hostDescription, final String parentKey, final Context context) {
		final SybeMexApplication app = (SybeMexApplication)context.getApplicationContext();
		
		final AlertCredentials credentials = getAlertCredentials(hostDescription, parentKey);
		final Util.Reservation reservation = getReservation();
		// doInBackground runs the network work off the main thread; onPostExecute then reports the
		// result on the main thread.
		AsyncTask<Void, Void, AlertCredentials> task = new AsyncTask<Void, Void, AlertCredentials>() {
			// Set to true only after the server call succeeds and the new credentials are stored.
			private boolean registered = false;

            @Override
            protected final AlertCredentials doInBackground(Void... params) {
                return migrate();
            }

            private  AlertCredentials migrate() {

                BaronWebConnector web = app.getBaronWebConnector();

                BaronTextProducts.SaftnetAccountUpdateRequest req = new BaronTextProducts.SaftnetAccountUpdateRequest();
                req.type = "C2DM";
                req.externalID = credentials.saftnetID;

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

                String registrationId= null;
                try {
                    // If registration throws IOException, registrationId stays null and migrate
                    // returns null without contacting the server.
                    registrationId = gcm.register(context.getString(R.string.gcmProjectNumber));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if(registrationId!=null){
                    req.devicetoken = registrationId;
                    BaronWebConnector.Request request = new BaronWebConnector.Request("notices/register");
                    request.setParams(req);
                    request.setServer(BaronWebConnector.TargetServer.MOBILE);
                    request.setMethod(BaronWebConnector.Method.POST);

                    try {
                        // The parsed response is discarded. New credentials are stored only if
                        // fetchJson returns without throwing IOException or JsonParseException.
                        web.fetchJson(request, BaronTextProducts.SaftnetAccountInfo.class);
                        // Keeps the stored saftnetID and mailbox and replaces only the
                        // registration id.
                        AlertCredentials newCredentials = new AlertCredentials(credentials.saftnetID, credentials.mailbox, registrationId);

                        setAlertCredentials(hostDescription, parentKey, newCredentials);

                        Logger.iLog("BaronWx:Prefs", String.format("New alert credentials: %1$d %2$s %3$s", newCredentials.saftnetID, newCredentials.mailbox, newCredentials.registrationId));

                        this.registered = true;
                        return newCredentials;
                    } catch (IOException e) {
                        Logger.iLog("BaronWx:Prefs", "IOException");
                        Util.logEvent(context != null ? context.getApplicationContext() : null, "Error: Failed to from UA to ASNS (IOException)");
                    } catch (JsonParseException e) {
                        Logger.iLog("BaronWx:Prefs", "JsonParseException");
                        Util.logEvent(context != null ? context.getApplicationContext() : null, "Error: Failed to from UA to ASNS (JsonParseException)");
                    }
                }

                return null;
            }

			@Override
			protected void onPostExecute(AlertCredentials newCredentials) {
				// Runs on both success and failure, before the outcome is logged.
				reservation.release();
				if(newCredentials != null) {
					Util.logEvent(context != null ? context.getApplicationContext() : null, "Successfully Migrated from UA to ASNS");
					Logger.iLog("BaronWx:Prefs", "Successfully Migrated from UA to ASNS");
				} else {
					Util.logEvent(context != null ? context.getApplicationContext() : null, "Error: Failed to from UA to ASNS");
					Logger.iLog("BaronWx:Prefs", "Error: Failed to from UA to ASNS");
				}
			}
		};
        // Runs the task on the application's executor rather than AsyncTask's default queue.
        Util.executeTask(app.getExecutor(), task, new Void[0]);
	}
	
	/**
	 * Returns null when no row matches or saftnetID is 0. If the provider returns only two
	 * columns, registrationId is null.
	 */
	public AlertCredentials getAlertCredentials(String host, String parentKey) {
        String[] selectionArgs = { host, parentKey };
        String[] columns = {"saftnetID", "mailbox", "registrationID"};

        Cursor c = resolver.query(PrefsProvider.AUTH_URI, columns, "host = ? and parentKey = ?", selectionArgs, null);

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				int columnCount = c.getColumnCount();
				int id = c.getInt(0);
				String mailbox = c.getString(1);
				if(c.getInt(0) == 0) {
					return null;
				} else {
					if(c.getColumnCount() > 2) {
						return new AlertCredentials(c.getInt(0), c.getString(1), c.getString(2));
					} else {
						return new AlertCredentials(c.getInt(0), c.getString(1), null);
					}
					
				}
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}
	/**
	 * Updates the matching row only and never inserts, so if no row matches, nothing is stored.
	 */
	public void setAlertCredentials(String host, String parentKey, AlertCredentials credentials) {
        ContentValues cv = new ContentValues();
        cv.put("saftnetID", credentials.saftnetID);
		cv.put("mailbox", credentials.mailbox);
		cv.put("registrationID", credentials.registrationId);
		
		String[] selectionArgs = { host, parentKey };
        resolver.update(PrefsProvider.AUTH_URI, cv, "host = ? and parentKey = ?", selectionArgs);
		Logger.iLog("BaronWx:Prefs", "!!!");
	}
	
	/**
	 * Nothing to release: the class holds only the resolver, whose cursors each method closes
	 * itself or hands to the caller.
	 */
	public void close() {

	}
}
