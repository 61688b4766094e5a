/*
 * A home-screen tile for one feed. It shows the feed's label and an image, and on tap plays a
 * short shrink animation before asking the activity to open that feed. The image starts as the
 * tile's placeholder bitmap, which is decoded from its file once and kept on the tile object. It
 * is then replaced by the icon of the feed's newest item once the activity's loader, keyed by the
 * feed id, delivers it. iconUrl keeps that icon so that rebinding the same tile shows it again at
 * once.
 */
package com.bradanor.mobilemet.views.tiles;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bumptech.glide.Glide;
import com.tennesseevalleynow.R;
import com.xtremelabs.imageutils.ImageLoader;

public class TabletFeedViewHolder extends TabletHomePage.BaseTileViewHolder implements LoaderManager.LoaderCallbacks<Cursor>
{
	protected static final String TAG = "TabletFeedTile";

	private static final String[] PROJECTION = new String[]
			{
					"_id",
					"title",
					"icon",
					"description",
			};

	protected TextView details = null;
	protected ImageView imageview = null;
	
	protected ImageLoader imageloader = null;
	protected ImageLoader.Options options = null;
	
	private String imagePath = null;
	private String iconUrl = null;

	public TabletFeedViewHolder(final ViewGroup parent, final Activity act)
	{
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_categories_tile, parent, false), act);

		imageview = (ImageView)itemView.findViewById(R.id.imageView);

		// Scales from full size to 90% around the view's center over 200 ms. Navigation waits for
		// onAnimationEnd.
		final Animation shrink = new ScaleAnimation(1.f, .9f, 1.f, .9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		shrink.setInterpolator(new AccelerateDecelerateInterpolator());
		shrink.setDuration(200);
		shrink.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(final Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(final Animation animation)
			{
				// Reads the tile bound at the moment the animation ends, which is the one now
				// shown by this holder.
				final SybeMexConfig.HomePage.FeedTile feed = (SybeMexConfig.HomePage.FeedTile) tile;

				// The activity must implement Util.PageRequestHandler for this cast to succeed.
				final Util.PageRequestHandler handler = (Util.PageRequestHandler) act;
				final Bundle data = new Bundle();
				// A page_index of -1 opens the feed's article pager. Any other value opens the
				// categories page with that index as "page_id".
				if (feed.page_index == -1)
				{
					data.putLong("feed", feed.feed._id);
					data.putLong("item", 1);
					handler.showArticlePage(data, feed.label);
				}
				else
				{
					data.putLong("feed", feed.feed._id);
					data.putInt("page_id", feed.page_index);
					handler.showCategoriesPage(data, feed.label);
				}
			}

			@Override
			public void onAnimationRepeat(final Animation animation)
			{

			}
		});

		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				view.startAnimation(shrink);
			}
		});
	}

	@Override
	public void onBindData(final SybeMexConfig.HomePage.Tile t)
	{
		// An icon found for another tile, which this holder showed before, is not this tile's.
		if (t != tile)
			iconUrl = null;
		super.onBindData(t);

		final SybeMexConfig.HomePage.FeedTile feed = (SybeMexConfig.HomePage.FeedTile) t;

		if (null != activity)
		{
			Bundle args = new Bundle();
			args.putString("image", feed.placeholder_icon);
			imagePath = feed.placeholder_icon;

			// The decoded placeholder is kept on the tile, so only the first bind or load of a
			// tile reads the file.
			Bitmap placeholder = feed.bitmap;

			if (null == placeholder)
			{
				placeholder = Util.Json.load_bitmap_from_filepath(imagePath, activity);
				feed.bitmap = placeholder;
			}

			// The loader id is the feed id cast to int. initLoader reuses an existing loader with
			// that id, switches its callbacks to this holder, and redelivers any data it already
			// has.
			activity.getLoaderManager().initLoader((int)feed.feed._id, null, this);
			
			loaderStarted = true;

			if (null != iconUrl)
			{
				Glide.with(activity).load(iconUrl).into(imageview);
			}
			else
			{
				imageview.setImageBitmap(placeholder);
			}
		}

		titleView.setText(feed.label);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		Logger.dLog("TabletFeedTile", "onCreateLoader");

		final SybeMexConfig.HomePage.FeedTile feed = (SybeMexConfig.HomePage.FeedTile) tile;


		// The LIMIT in the sort clause makes the cursor hold only the newest item, whose icon
		// becomes the tile image.
		return new CursorLoader(activity, FeedProvider.Items.CONTENT_URI, PROJECTION,
						"feed = ?", new String[] { String.valueOf(feed.feed._id) },
						"date DESC LIMIT 1");
	}

	private Boolean loaderStarted = false;
	private Boolean pending = false;
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// A null activity means the holder cannot show images, so the delivered cursor is ignored.
		if (null == activity)
			return;

		final SybeMexConfig.HomePage.FeedTile feed = (SybeMexConfig.HomePage.FeedTile) tile;

		Bundle args = new Bundle();
		args.putString("image", feed.placeholder_icon);
		imagePath = feed.placeholder_icon;

		Bitmap placeholder = feed.bitmap;

		if (null == placeholder)
		{
			placeholder = Util.Json.load_bitmap_from_filepath(imagePath, activity);
			feed.bitmap = placeholder;
		}

		Logger.dLog("TabletFeedTile", String.format("onLoadFinished %d", feed.feed._id));

		// An empty feed leaves the image as onBindData set it.
		if (null != data && data.moveToPosition(0))
		{
			Logger.dLog("TabletFeedTile", String.format("onLoadFinished %d, loading caption %s, path = %s", feed.feed._id, data.getString(1), imagePath));

			String icon = data.getString(data.getColumnIndexOrThrow("icon"));
			// An item without an icon falls back to the placeholder, and iconUrl keeps any earlier
			// value.
			if (null != icon)
			{
				Glide.with(activity).load(icon).into(imageview);
				iconUrl = icon;
			}
			else
			{
				imageview.setImageBitmap(placeholder);
			}

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		
	}
}
