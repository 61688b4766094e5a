/*
 * A home-screen tile that shows a Twitter tile's picture and text. The picture is chosen by the
 * screen orientation at bind time, with the portrait image as a fallback in landscape. A tap looks
 * up the tile's Twitter entry in the app config and prepares a TabletTwitterView with its title
 * and id.
 */
package com.bradanor.mobilemet.views.tiles;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.tennesseevalleynow.R;

public class TabletTwitterImageViewHolder extends TabletHomePage.BaseTileViewHolder
{
	ImageView imageView = null;

	public TabletTwitterImageViewHolder(final ViewGroup parent, final Activity act)
	{
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_image_tile, parent, false), act);

		imageView = (ImageView)itemView.findViewById(R.id.image_tile_view);
	}
	
	@Override
	public void onBindData(final SybeMexConfig.HomePage.Tile t)
	{
		super.onBindData(t);

		// Orientation is read at each bind, so a rebind after rotation picks the matching picture.
		final int orientation = activity.getResources().getConfiguration().orientation;

		setBGImage(itemView, orientation);

		final SybeMexConfig.HomePage.TwitterTile twitterTile = (SybeMexConfig.HomePage.TwitterTile) t;

		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The lookup uses the config's twitter_map at click time; an id with no entry
				// makes the tap do nothing.
				final SybeMexConfig.Twitter twitter = SybeMexApplication.getInstance().config.twitter_map.get(twitterTile.twitter.id);
				if (null != twitter)
				{
					final TabletWebView webview = new TabletTwitterView();

					Bundle args = new Bundle();
					args.putString("title", twitterTile.title);
					args.putString("twitter", twitter.id);
					webview.setArguments(args);
				}
			}
		});

		titleView.setText(twitterTile.text);
	}


	/**
	 * Decodes the chosen file with Util.Json.load_bitmap_from_filepath. If no file gives a bitmap,
	 * the ImageView keeps whatever it showed before.
	 */
	protected void setBGImage(final View view, final int orientation)
	{
		final SybeMexConfig.HomePage.TwitterTile twitterTile = (SybeMexConfig.HomePage.TwitterTile) tile;

		String portImage = twitterTile.image;
		String landImage = twitterTile.landscape_image;

		Bitmap bitmap = null;
		
		// Portrait uses only the portrait image. Any other orientation tries the landscape image
		// first and then the portrait image.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (null != portImage)
				bitmap = Util.Json.load_bitmap_from_filepath(portImage, activity);

			if (null != bitmap)
				imageView.setImageBitmap(bitmap);
		}
		else
		{
			bitmap = null;
			if (null != landImage)
			{
				bitmap = Util.Json.load_bitmap_from_filepath(landImage, activity);

				if (null != bitmap)
					imageView.setImageBitmap(bitmap);
				else
				{
					if (null != portImage)
						bitmap = Util.Json.load_bitmap_from_filepath(portImage, activity);

					if (null != bitmap)
						imageView.setImageBitmap(bitmap);
				}
			}
			else
			{
				if (null != portImage)
					bitmap = Util.Json.load_bitmap_from_filepath(portImage, activity);

				if (null != bitmap)
					imageView.setImageBitmap(bitmap);
			}

		}

		// The scale type is set whether or not a bitmap was loaded.
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

	}
}
