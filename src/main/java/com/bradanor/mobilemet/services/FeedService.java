package com.bradanor.mobilemet.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.models.Feed;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Service for loading all the rss feed data in the background
 * and storing it in the database.
 */
public class FeedService extends IntentService {
	public FeedService() {
		super("FeedService");
	}

	/**
	 * Refresh the Feeds in the database.
	 *
	 * Does check to see if we refreshed within the last 5 minutes.
	 */
	public static void refresh(final Context context) {
		// Nothing is started when the configuration has no feeds. The 5-minute check here is
		// repeated in onHandleIntent, because queued intents may run after another refresh has
		// finished.
		if(SybeMexApplication.getInstance().config.hasFeeds()) {
			if(shouldRefresh(context)) {
				context.startService(new Intent(context, FeedService.class));
			} else {
				Logger.dLog("FeedService", "Skipping refresh. Checked in last 5 minutes");
			}
		}
	}

	/**
	 * Remove anything in the database for feed with "feed" columns if it isn't in guids.
	 *
	 * @param feed The ID of the feed to get items for.
	 * @param guids The set of guids that we want to keep in the database.
	 */
	protected void removeExpired(final long feed, final Set<String> guids) {
		final Cursor cursor = getContentResolver().query(
			FeedProvider.Items.CONTENT_URI,
			new String[] {"_id", "guid"},
			"feed = ?",
			new String[] {String.valueOf(feed)},
			null
		);

		// Rows are deleted one at a time by _id for each guid missing from the set. An empty set
		// removes every item of this feed.
		while(cursor.moveToNext()) {
			if(!guids.contains(cursor.getString(1))) {
				Logger.dLog("FeedService", String.format("Removing expired item %d with guid %s", cursor.getInt(0), cursor.getString(1)));
				getContentResolver().delete(FeedProvider.Items.CONTENT_URI, "_id == ?", new String[] {
					String.valueOf(cursor.getInt(0))
				});
			}
		}

		cursor.close();
	}

	/**
	 * Used to completely replace the items in this feed id.
	 *
	 * @param feed The ID of the feed to get items for.
	 */
	protected void removeAllItems(final long feed) {
		final Cursor cursor = getContentResolver().query(
				FeedProvider.Items.CONTENT_URI,
				new String[] {"_id", "guid"},
				"feed = ?",
				new String[] {String.valueOf(feed)},
				null
		);

		while(cursor.moveToNext()) {
			getContentResolver().delete(FeedProvider.Items.CONTENT_URI, "_id == ?", new String[] {
					String.valueOf(cursor.getInt(0))
			});
		}

		cursor.close();
	}

	/**
	 * Check if we are allowed to refresh the database
	 *
	 * 5 minutes in ms must have passed since the old update is allowed
	 */
	protected static boolean shouldRefresh(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		long last_update = prefs.getLong("FeedService.LastUpdate", 0);
		// 5 * 60 * 1000 = 300000 ms. A missing key reads as 0, so the first call always returns
		// true.
		return (System.currentTimeMillis() - last_update) > 5 * 60 * 1000;
	}

	/**
	 * Save the last time we updated the database with the new feeds
	 */
	protected void setLastUpdate() {
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		editor.putLong("FeedService.LastUpdate", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Background thread that will download any feeds, and insert that into the database.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		//Check if we don't want to refresh
		if(!shouldRefresh(getApplicationContext())) {
			Logger.dLog("FeedService", "Skipping refresh. Checked in last 5 minutes");
			return;
		}

		//Allow updates
		Logger.dLog("FeedService", "Updating Feeds");

		final String[] cols = {
			"_id",
			"url",
			"etag",
			"modified"
		};
		// The same UTC formatter is passed to getGuid when inserting and to getGuids in
		// removeExpired. This lets guids built from dates match in both places.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		//Get all of our feeds
		final Cursor cursor = getContentResolver().query(FeedProvider.Feeds.CONTENT_URI, cols, null, null, null);

		//Download and save rss data for that feed to the items table.
		while(cursor.moveToNext()) {
			String etag = cursor.getString(2);
			String modified = cursor.getString(3);
			long feed = cursor.getLong(0);

			Logger.dLog("FeedService", String.format("Updating Feed %d: %s  (etag=%s modified=%s)", feed, cursor.getString(1), etag, modified));
			Feed.LoadResult result = Feed.download(cursor.getString(1), etag, modified, false);
			Logger.dLog("FeedService", String.format("Feed.download code %d", result.code));

			switch(result.code) {
				case Feed.NOT_MODIFIED:
					//Nothing changed since the last download
					Logger.dLog("FeedService", String.format("Feed is up to date: %d: %s", feed, cursor.getString(1)));
					break;

				case Feed.LOADED:
					//Replace entire item list
					//we have a feed that should be replaced.
					if(result.feed.items.size() > 0) {
						// Old rows are cleared before the insert, so the feed holds only the
						// downloaded items. A download with no items skips both the clear and the
						// insert.
						removeAllItems(feed);
						ContentValues[] values = new ContentValues[result.feed.items.size()];
						for(int i=0; i < result.feed.items.size(); i++) {
                            Feed.Item item = result.feed.items.get(i);

                            values[i] = new ContentValues();
                            values[i].put("guid", item.getGuid(format));
                            values[i].put("feed", feed);
                            // Non-image media replaces the item link and records its mimetype.
                            // Image media, or media without a mimetype, keeps item.url.
                            if(item.media != null && item.media.mimetype != null && !item.media.mimetype.startsWith("image")) {
								values[i].put("url", item.media.url);
                                values[i].put("url_mimetype", item.media.mimetype);
                                Logger.dLog("FeedService", String.format("%s:%s", item.media.mimetype, item.media.url));
							} else {
								values[i].put("url", item.url);
							}
                            values[i].put("icon", item.getThumbnail());
                            values[i].put("title", item.getTitle());
                            values[i].put("author", item.author);
                            values[i].put("content", item.getContent());
                            Logger.dLog("FeedService", String.format("!!!!CONTENT IS: %s", item.getContent()));
                            values[i].put("description", item.getDescription());
                            Logger.dLog("FeedService", String.format("!!!!DESCRIPTION IS: %s", item.getDescription()));
							// With no item date the column is left unset rather than written as
							// null.
							if(item.date != null) {
								values[i].put("date", format.format(item.date));
							}
						}
						getContentResolver().bulkInsert(FeedProvider.Items.CONTENT_URI, values);
					}

					//remove items that have expired
					removeExpired(feed, result.feed.getGuids(format));

					//We downloaded the whole feed
					//Update saved etag/modified
					if(etag == null && result.etag != null) {
						final ContentValues values = new ContentValues();
						values.put("etag", result.etag);
						getContentResolver().update(FeedProvider.Feeds.CONTENT_URI, values, "_id = ?", new String[]{ String.valueOf(feed) });
					}
					if(modified == null && result.modified != null) {
						final ContentValues values = new ContentValues();
						values.put("modified", result.modified);
						getContentResolver().update(FeedProvider.Feeds.CONTENT_URI, values, "_id = ?", new String[]{ String.valueOf(feed) });
					}

					// If a stored validator differs from the response, both columns are
					// overwritten together. Either may be written as null if the response lacks
					// it.
					if((etag != null && !etag.equals(result.etag)) || (modified != null && !modified.equals(result.modified))) {
						final ContentValues values =new ContentValues();

						values.put("etag", result.etag);
						values.put("modified", result.modified);

						getContentResolver().update(FeedProvider.Feeds.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(feed) });
					}
					break;

				// Other result codes leave this feed's stored items and validators unchanged.
				default:
					break;
			}
		}

		// The timestamp is recorded after all feeds, whatever their result codes. A failed feed
		// therefore also waits 5 minutes before the next attempt.
		cursor.close();

		//We updated the feed. Store the last time we updated it.
		setLastUpdate();
	}
}
