/*
 * Serves app preferences from a SQLite file through a ContentProvider keyed by URI paths. The
 * UriMatcher maps places, places/<number>, options and auth to codes, and query, insert, delete
 * and update switch on those codes to reach the locs, options and auth tables. Options cursors are
 * wrapped so their observers are collected in a shared list, and a successful options update
 * notifies that list. Inserting into auth creates or reuses one row and fetches credentials from
 * the web connector while holding a lock. DatabaseHelper builds the schema at version 15 and
 * migrates older files step by step.
 */
package com.bradanor.mobilemet.utils;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.webapi.BaronWebConnector;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class PrefsProvider extends ContentProvider {

    public static final String TAG = "BaronWx:Prefs";
    /**
     * This is not final, but the URIs and the matcher below are built from it once at class
     * initialisation. Changing it afterwards does not change them.
     */
    public static String AUTHORITY = "com.tennesseevalleynow.prefs";
    public static final Uri CONTENT_OBSERVER_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri PLACES_URI = Uri.parse(CONTENT_OBSERVER_URI + "/places");
    public static final Uri OPTIONS_URI = Uri.parse(CONTENT_OBSERVER_URI + "/options");
    public static final Uri AUTH_URI = Uri.parse(CONTENT_OBSERVER_URI + "/auth");

    private static final int PLACES_LIST = 1, PLACE_ID = 2;
    private static final int OPTIONS = 3;
    private static final int AUTH = 4;

    /**
     * In the patterns, "#" matches only a numeric segment, so places/7 gives PLACE_ID and
     * places/abc gives no match.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper dbHelper;

    static {
        uriMatcher.addURI(AUTHORITY, "places", PLACES_LIST);
        uriMatcher.addURI(AUTHORITY, "places/#", PLACE_ID);
        uriMatcher.addURI(AUTHORITY, "options", OPTIONS);
        uriMatcher.addURI(AUTHORITY, "auth", AUTH);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    // Query is called (i.e., loading places or options)
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unknown URI makes every operation below return null or 0, with no exception.
        int uriType = uriMatcher.match(uri);
        Cursor c;
        SQLiteDatabase db;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriType) {
            case PLACES_LIST:
                queryBuilder.setTables("locs");
                if (projection == null)
                    projection = locsColumns;
                break;
            case PLACE_ID:
                queryBuilder.setTables("locs");
                // The matcher only accepts a numeric last segment here, so this appends a plain
                // number, as in "_id = 7".
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                if (projection == null)
                    projection = locsColumns;
                break;
            case OPTIONS:
                // Each options row is joined with the place it selects to supply name, lat, lon
                // and country. Because this is a left join, the options row still comes back with
                // null place columns when place is -1.
                queryBuilder.setTables("options left outer join locs on (locs._id = options.place)");
                if (projection == null)
                    projection = optionsColumns;
                break;
            case AUTH:
                queryBuilder.setTables("auth");
                if (projection == null)
                    projection = authColumns;
                break;
            default:
                return null;
        }

        db = dbHelper.getReadableDatabase();
        c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Only options cursors are wrapped, so only they feed the observer list that update()
        // notifies.
        if (uriType == OPTIONS) {
            return new ObserverCursor(c);
        } else {
            return c;
        }
    }

    // Insert is called (i.e., add place, insert auth record)
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db;
        long id;

        switch (uriType) {
            case PLACES_LIST: // Add place logic
                db = dbHelper.getWritableDatabase();
                // Since name is unique in locs, inserting an existing name fails and returns -1.
                id = db.insert("locs", null, values);
                if (id == -1L) { // Error on insert, check that name is unique
                    // For example, when "Dallas" already has _id 7, the lookup returns 7, the row
                    // is overwritten with the new values, and the result is places/7. A missing
                    // name gives -1 and then null.
                    id = PrefsProvider.findLocId(db, values.getAsString("name"));
                    if (id == -1L) {
                        return null;
                    }
                    // Update existing place with these values
                    db.update("locs", values, "_id = ?", new String[]{Long.toString(id)});
                }
                return Uri.parse(PLACES_URI + "/" + Long.toString(id));

            case OPTIONS: // Options are stored in a single row, use update()
                // The single options row is created with the schema, so callers must change it
                // through update().
                return null;

            case AUTH: // Add/init authorization key logic
                // This goes through insertAuth, which may contact the web connector before it
                // returns.
                return insertAuth(values);

            default:
                return null;
        }
    }

    // Delete is called (i.e., delete place, delete auth record (logout all))
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db;

        switch (uriType) {
            case PLACES_LIST:
                // Bulk deletion of places is not supported, so this falls through to return 0.
                break;
            case PLACE_ID:
                String where = "_id = ?";
                String[] whereArgs = new String[1];
                whereArgs[0] = uri.getLastPathSegment();

                db = dbHelper.getWritableDatabase();
                return db.delete("locs", where, whereArgs);

            case AUTH: // Logout all logic
                db = dbHelper.getWritableDatabase();
                // Deletion uses the caller's selection as given. A null selection removes every
                // auth row.
                return db.delete("auth", selection, selectionArgs);

            default:
                return 0;
        }
        return 0;
    }

    // Update is called (i.e., update options)
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db;

        String tableName = "";
        switch (uriType) {
            case PLACE_ID:
                // With no break here, execution falls into PLACES_LIST so tableName becomes locs,
                // but the selection is now limited to the id in the URI and anything the caller
                // passed is replaced.
                selection = "_id = ?";
                selectionArgs = new String[1];
                selectionArgs[0] = uri.getLastPathSegment();

            case PLACES_LIST:
                tableName = "locs";
                break;
            case OPTIONS:
                tableName = "options";
                break;
            case AUTH:
                tableName = "auth";
                break;
            default:
                return 0;
        }

        db = dbHelper.getWritableDatabase();
        int result = db.update(tableName, values, selection, selectionArgs);
        // Observers are told only when an options row actually changed. Updates to places or auth
        // notify nobody.
        if (uriType == OPTIONS && result != 0)
            for (ContentObserver o : observers)
                o.dispatchChange(false);

        return result;
    }

    /**
     * Returns -1 both for a null name and when no row matches, which is the value insert() treats
     * as not found.
     */
    private static long findLocId(SQLiteDatabase db, String value) {
        if (value == null) {
            return -1;
        }

        // Do a query to retrieve the existing row's id
        Cursor c = db.query("locs", new String[]{"_id"}, "name = ?", new String[]{value}, null, null, null);
        try {
            if (c != null && c.moveToFirst()) // If exists, return the id
                return c.getLong(0);
        } finally {
            if (c != null)
                c.close();
        }
        return -1; // If it doesn't exist, return -1
    }

    /**
     * Returns null when host or parentKey is missing, when no row can be found or created, when
     * the stored key is already set, or when the credential request throws IOException. Otherwise
     * it returns AUTH_URI.
     */
    private Uri insertAuth(ContentValues values) {
        String hostValue = values.getAsString("host");
        String keyValue = values.getAsString("parentKey");
        if (hostValue == null || keyValue == null)
            return null;

        SQLiteDatabase db;
        long id;

        synchronized (lock) {
            // Open db connection
            db = dbHelper.getWritableDatabase();

            // It's possible that record is in the db but wasn't initialized previously
            String appKey = "";
            // Empty key and secret let the row satisfy the not null columns until real credentials
            // are written below.
            String appSecret = "";
            values.put("key", appKey);
            values.put("secret", appSecret);

            // If a record exists, use the first row's id, otherwise insert a new one
            id = -1L;
            try {
                // With a null projection, column 0 is _id. Any existing row is reused whatever its
                // host or parentKey, and then the key check further down is skipped, so
                // credentials are requested again.
                Cursor c = db.query("auth", null, null, null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    id = c.getInt(0);
                } else {
                    id = db.insert("auth", null, values);
                }
            } catch (SQLiteConstraintException e) {
            }
            if (id == -1L) { // Error on insert, look up an existing record for this host and parent key
                id = PrefsProvider.findAuthId(db, hostValue, keyValue);
                if (id == -1L) {
                    return null;
                }

                // Check auth credentials. We only need to initialize credentials if unset
                String key = "";
                // authColumns lists key first, so getString(0) reads the stored key.
                Cursor cursor = db.query("auth", authColumns, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            key = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // When a key is already stored, no new request is made and the caller gets null
                // instead of AUTH_URI.
                if (key != null && key.length() > 0) { // Key is initialized, we're done
                    return null;
                }

            }

            try {
                BaronWebConnector connector = SybeMexApplication.getInstance().getBaronWebConnector();
                if (connector != null) {
                    BaronWebConnector.Auth auth = connector.initAuth();
                    if (auth != null) {
                        // The fresh credentials go to the SDK configuration and into the row. The
                        // update also writes the host and parentKey from values onto the chosen
                        // row.
                        SDKConfiguration.setKeyAndSecret(auth.appKey, auth.sharedSecret);
                        values.put("key", auth.appKey);
                        values.put("secret", auth.sharedSecret);

                        db.update("auth", values, "_id = ?", new String[]{String.valueOf(id)});
                    }
                }
            } catch (IOException e) {
                Logger.eLog(TAG, "Cannot initialize authorization key", e);
                // An IOException leaves the row with whatever key and secret it already had,
                // including empty placeholders.
                return null;
            }

            return AUTH_URI;
        }

    }

    /**
     * Matches on both host and parentKey, the same pair the unique index covers, so at most one
     * row can match.
     */
    private static long findAuthId(SQLiteDatabase db, String host, String parentKey) {
        // Do a query to retrieve the existing row's id
        Cursor c = db.query("auth", new String[]{"_id"}, "host = ? and parentKey = ?", new String[]{host, parentKey}, null, null, null);
        try {
            if (c != null && c.moveToFirst()) // If exists, return the id
                return c.getLong(0);
        } finally {
            if (c != null)
                c.close();
        }
        return -1; // If it doesn't exist, return -1
    }

    // Recreates the auth table with its unique (host, parentKey) index
    private static void createAuthTable(SQLiteDatabase db) {
        // Any existing auth rows and credentials are lost, so this is used only when the auth
        // table is created or is too old to migrate.
        db.execSQL("drop table if exists auth");
        db.execSQL("create table auth (" + "_id integer not null primary key autoincrement, " + "key text not null, " + "secret text not null, "
                + "host text not null, " + "parentKey text not null, " + "saftnetID integer not null default 0, "
                + "mailbox text not null default '', " + "registrationID text default '')");
        // This index is what makes a second insert for the same host and parentKey fail in
        // insertAuth.
        db.execSQL("create unique index hostParentKeyIndex on auth (host, parentKey)");
    }

    @Override
    public boolean onCreate() {

        dbHelper = new DatabaseHelper(getContext());

        Logger.wLog(TAG, "PrefsProvider created");
        return true;
    }

    private final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Version 15 must match the highest step in onUpgrade. Raising it without adding a
            // step leaves existing files unchanged.
            super(context, PrefsProvider.getDatabaseName(), null, 15);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {

            Logger.eLog(TAG, "!!! onCreate !!!");

            // Create tables
            db.execSQL("drop table if exists locs");
            db.execSQL("create table locs (" + "_id integer primary key autoincrement, " + "name varchar unique not null, " + "lat real, " + "lon real, " + "country varchar)");
            db.execSQL("drop table if exists options");
            // One row of settings. Each default here must match the values inserted just below.
            db.execSQL("create table options (" + "usemetric int not null default 0, " + "tab int not null default 0,  "
                    + " place int not null default -1, " + "satellite int not null default 1,  " + "product int not null default -1, "
                    + "legends int not null default 1,  " + "gpsmode int not null default 0)");

            ContentValues values = new ContentValues();
            values.put("usemetric", 0);
            values.put("tab", 0);
            values.put("place", -1);
            values.put("satellite", 1); // Satellite is now default
            values.put("product", -1);
            values.put("legends", 1); // Legends are now default
            // This is the only options row. Everything else changes it through update() and never
            // adds another.
            db.insert("options", null, values);

            PrefsProvider.createAuthTable(db);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Logger.eLog(TAG, "oldversion: " + oldVersion + " newVersion: " + newVersion);

            if (oldVersion < 3) {
                PrefsProvider.createAuthTable(db);
            }
            if (oldVersion < 4) {
                db.execSQL("alter table options add column tab int not null default 0");
            }
            if (oldVersion < 5) {
                db.execSQL("alter table options add column place int not null default -1"); // No
                // place
                // selected
                db.execSQL("alter table options add column satellite int not null default 0"); // Default
                // satellite
                // is false
            }
            if (oldVersion < 6) {
                db.execSQL("alter table locs add column country varchar not null default 'US'");
            }
            if (oldVersion < 7) {
                // SQLite cannot drop a column constraint in place, so locs is copied into a table
                // without the country default and renamed back.
                db.execSQL("create table locs2 (" + "_id integer primary key autoincrement, " + "name varchar unique not null, " + "lat real, "
                        + "lon real, " + "country varchar)");
                // "or ignore" skips rows that would break the unique name constraint instead of
                // stopping the migration.
                db.execSQL("insert or ignore into locs2 (_id, name, lat, lon, country) select _id, name, lat, lon, country from locs");
                db.execSQL("drop table locs");
                db.execSQL("alter table locs2 rename to locs");

                db.execSQL("alter table options add column product int not null default -1"); // No
                // product
                // selected
            }
            if (oldVersion < 8) {
                db.execSQL("alter table options add column legends int not null default 1");
            }
            if (oldVersion < 9) {
                // Satellite is now default, so update values
                ContentValues values = new ContentValues();
                values.put("satellite", 1);

                db.update("options", values, null, null);
            }
            if (oldVersion < 10) {
                // Add a new field to identify which Velocity host the auth
                // record is for
                db.execSQL("create table auth2 (" + "_id integer primary key autoincrement, " + "key text not null, " + "secret text not null, "
                        + "host text unique not null default 'wx.api.bradanor.com')");
                db.execSQL("insert or ignore into auth2 (_id, key, secret) select _id, key, secret from auth");
                db.execSQL("drop table auth");
                db.execSQL("alter table auth2 rename to auth");
            }
            if (oldVersion < 12) {
                // Add a new field to identify which app this partner key is for
                db.execSQL("create table auth2 (" + "_id integer primary key autoincrement, " + "key text not null, " + "secret text not null, "
                        + "host text not null, " + "parentKey text not null)");
                // In order to enforce uniqueness
                db.execSQL("create unique index hostParentKeyIndex on " + "auth2 (host, parentKey)");
                // Every copied row starts with an empty parentKey. The updates that follow set a
                // value per host.
                db.execSQL("insert or ignore into auth2 (_id, key, secret, host, parentKey) " + "select _id, key, secret, host, '' from auth");

                // Fixup values to work with existing auth credentials for this
                // app
                ContentValues values = new ContentValues();
                // Each known host gets its own parentKey value. The later host update then moves
                // one host's row onto another host name.
                values.put("parentKey", "YOUR_DEV_PARENT_KEY");
                db.update("auth2", values, "host = ?", new String[]{"api.dev.velocityweather.com"});

                values.put("parentKey", "YOUR_WX_PARENT_KEY");
                db.update("auth2", values, "host = ?", new String[]{"wx.api.bradanor.com"});

                values.put("parentKey", "YOUR_PARENT_KEY");
                db.update("auth2", values, "host = ?", new String[]{"api.velocityweather.com"});

                // Clearing values makes sure only host is written in this last update, not the
                // parentKey set above.
                values.clear();
                values.put("host", "api.velocityweather.com");
                db.update("auth2", values, "host = ?", new String[]{"wx.api.bradanor.com"});

                db.execSQL("drop table auth");
                db.execSQL("alter table auth2 rename to auth");
            }
            if (oldVersion < 13) {
                // Store saftnet identifier for auth record
                db.execSQL("alter table auth add column saftnetID integer not null default 0");
                db.execSQL("alter table auth add column mailbox text not null default ''");
            }
            if (oldVersion < 14) {
                // Add a new option to indicate GPS tracking mode
                db.execSQL("alter table options add column gpsmode int not null default 0");
            }
            if (oldVersion < 15) {
                // Add a new field to store a registration identifier
                db.execSQL("alter table auth add column registrationID text not null default ''");
            }
        }
    }

    /**
     * Records every observer registered on an options cursor in the provider's shared list, so
     * update() can notify it. Closing the cursor removes its observer again.
     */
    private final class ObserverCursor extends CursorWrapper {
        private ContentObserver observer;

        public ObserverCursor(Cursor c) {
            super(c);
        }

        @Override
        public final void registerContentObserver(ContentObserver observer) {
            super.registerContentObserver(observer);

            Logger.iLog(TAG, "Something");

            // Add this observer to our list
            observers.add(observer);
            // Only the most recent observer is kept for close(). An earlier one on the same cursor
            // stays in the shared list.
            this.observer = observer;
        }

        @Override
        public final void unregisterContentObserver(ContentObserver observer) {
            super.unregisterContentObserver(observer);
            // Remove from our observers list
            observers.remove(observer);
            this.observer = null;
        }

        // On close, unregister any observers belonging to this cursor
        @Override
        public final void close() {
            // Unregistering before closing removes this cursor's observer from the shared list so
            // it is not notified after close.
            if (observer != null) {
                unregisterContentObserver(observer);
            }
            super.close();
        }
    }

    /**
     * These are the default projection for the options join. The place columns come from locs
     * through the join in query().
     */
    private static final String[] optionsColumns = {"usemetric", "tab", "place", "name", "lat", "lon", "country", "satellite", "product",
            "legends", "gpsmode"};
    private static final String[] locsColumns = {"_id", "name", "lat", "lon", "country"};
    private static final String[] authColumns = {"key", "secret"};

    /**
     * This is a per-instance monitor. It serialises insertAuth calls on this provider object,
     * including the network request.
     */
    private Object lock = new Object();
    static String getDatabaseName() {
        return "prefs.db";
    }
    /**
     * This list is shared by all ObserverCursor instances of this provider. It is filled on
     * register and emptied on unregister or close.
     */
    private ArrayList<ContentObserver> observers = new ArrayList<ContentObserver>();
}
