/*
 * Exposes two SQLite tables, feeds and items, through Android's content provider interface. A
 * UriMatcher maps each content URI to a table, and insert, bulk insert, update, delete and query
 * run against the FeedDatabaseHelper created in onCreate. Every write reports changes on the
 * single root URI, and query cursors watch that same URI, so a change to either table refreshes
 * any open cursor from this provider. Feeds and Items hold the content URIs and column names that
 * callers use to build requests.
 */
package com.bradanor.mobilemet.models;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.bradanor.mobilemet.utils.Logger;

public class FeedProvider extends ContentProvider {
    private static String authority = "com.tennesseevalleynow.feedprovider";
    /**
     * Root URI used both for change notifications and as every cursor's notification URI, which
     * ties readers and writers of both tables to one signal.
     */
    public static final Uri CONTENT_OBSERVER_URI = Uri.parse("content://" + authority);
    private FeedDatabaseHelper dbHelper;

    /**
     * Maps the feeds path to code 1 and the items path to code 2. Any other URI gives NO_MATCH,
     * which hits no case in update, insert or delete, so the database is left alone; bulkInsert
     * and query return early through their default branch.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "feeds", 1);
        uriMatcher.addURI(authority, "items", 2);
    }


    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; each operation later reaches the
        // database through this helper.
        this.dbHelper = new FeedDatabaseHelper(getContext());
        return true;
    }

    public void clearDatabase() {
        FeedDatabaseHelper helper = this.dbHelper;
        // helper and dbHelper are the same object, so onCreate below rebuilds the schema on the
        // database whose tables were just dropped.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS feeds;");
        db.execSQL("DROP TABLE IF EXISTS items;");

        // Re-create the tables without data
        helper.onCreate(db);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        // Returns the number of affected rows, or 0 for an unmatched URI.
        switch (uriMatcher.match(uri)) {
            case 1:
                count = this.dbHelper.getWritableDatabase().update("feeds", values, where, whereArgs);
                break;
            case 2:
                count = this.dbHelper.getWritableDatabase().update("items", values, where, whereArgs);
                break;
        }
        getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri retval = null;
        long id;
        switch (uriMatcher.match(uri)) {
            case 1:
                id = this.dbHelper.getWritableDatabase().insert("feeds", null, values);
                retval = ContentUris.withAppendedId(Feeds.CONTENT_URI, id);
                // insert returns -1 when the row is not written, so observers are only notified
                // when the new id is positive.
                if (id > 0) {
                    getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
                }
                break;
            case 2:
                id = this.dbHelper.getWritableDatabase().insert("items", null, values);
                retval = ContentUris.withAppendedId(Items.CONTENT_URI, id);
                if (id > 0) {
                    getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
                }
        }
        return retval;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = this.dbHelper.getWritableDatabase().delete("feeds", where, whereArgs);
                break;
            case 2:
                count = this.dbHelper.getWritableDatabase().delete("items", where, whereArgs);
                break;
        }
        getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        String table = "";
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "feeds";
                break;
            case 2:
                table = "items";
                break;
            default:
                return 0;
        }
        int numInserted = 0;
        // All inserts share one transaction. endTransaction commits only if
        // setTransactionSuccessful was reached; an SQLException skips that call, so the batch is
        // rolled back.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();
            for (ContentValues values : valuesArray) {
                // A rejected row makes insert return -1 and is not counted; for example, 10 values
                // with one rejected give a result of 9.
                if (db.insert(table, null, values) != -1) {
                    numInserted++;
                }
            }
            db.setTransactionSuccessful();
        }
        catch (SQLException e) {}
        finally {
            db.endTransaction();
        }

        Logger.dLog("FeedProvider", String.format("bulkInsert %d / %d records", numInserted, valuesArray.length));
        if (numInserted > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_OBSERVER_URI, null);
        }
        return numInserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        Cursor retval = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("feeds");
                break;
            case 2:
                qb.setTables("items");
                break;
            default:
                return retval;
        }

        String groupBy = null;
        String having = null;
        Cursor cursor = qb.query(this.dbHelper.getReadableDatabase(), projection, where, whereArgs, groupBy, having, sortOrder);
        // Registers the root URI so this cursor is told to reload after any write in this
        // provider, whichever table changed.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_OBSERVER_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Content URI and column names for the feeds table; the URI's "feeds" path matches code 1.
     */
    public static class Feeds {
        public static final Uri CONTENT_URI = Uri.parse("content://" + authority + "/feeds");
        public static final String _ID = "_id";
        public static final String URL = "url";
        public static final String ETAG = "etag";
        public static final String MODIFIED = "modified";
    }

    /**
     * Content URI and column names for the items table; the URI's "items" path matches code 2.
     */
    public static class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + authority + "/items");
        public static final String _ID = "_id";
        public static final String GUID = "guid";
        public static final String DATE = "date";
        public static final String TITLE = "title";
        public static final String AUTHOR = "author";
        public static final String URL = "url";
        public static final String URL_MIMETYPE = "url_mimetype";
        public static final String DESCRIPTION = "description";
        public static final String CONTENT = "content";
        public static final String CATEGORY = "category";
        public static final String FEED = "feed";
        public static final String ICON = "icon";
    }
}
