package com.bradanor.mobilemet.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The feeds.db tables of FeedProvider: feeds (the configured feed urls with their validators) and
 * items (the downloaded items of each feed).
 */
public class FeedDatabaseHelper extends SQLiteOpenHelper {

    public FeedDatabaseHelper(Context context) {
        super(context, "feeds.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // feeds._id is a plain rowid: once every row is deleted, the ids start from 1 again.
        db.execSQL("create table feeds (_id integer primary key, url text not null, etag text, modified text)");
        db.execSQL("create table items (_id integer primary key autoincrement, guid text, date text, title text, author text, url text, url_mimetype text, description text, content text, category text, feed integer not null, icon text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists feeds");
        db.execSQL("drop table if exists items");
        onCreate(db);
    }
}
