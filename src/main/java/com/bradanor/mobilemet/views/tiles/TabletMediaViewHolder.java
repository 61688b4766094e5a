/*
 * A home-screen tile with play and stop buttons and a volume bar that drive MediaPlayerService. It
 * uses the media settings of the tile bound at the moment of the tap.
 */
package com.bradanor.mobilemet.views.tiles;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.services.MediaPlayerService;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.R;

public class TabletMediaViewHolder extends TabletHomePage.BaseTileViewHolder
{
	protected static String TAG = "TabletMediaTile";

	Button stopButton = null;
	Button playButton = null;
	SeekBar volumeBar = null;

	public TabletMediaViewHolder(final ViewGroup parent, final Activity act)
	{
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_media_tile, parent, false), act);

		stopButton = (Button)itemView.findViewById(R.id.stop);
		playButton = (Button)itemView.findViewById(R.id.play);
		volumeBar = (SeekBar)itemView.findViewById(R.id.volume);
	}

	@Override
	public void onBindData(final SybeMexConfig.HomePage.Tile t)
	{
		super.onBindData(t);

		// Listeners are set again on every bind. The play handler reads the tile field when
		// clicked, so a recycled holder plays the tile it now shows.
		stopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MediaPlayerService.stop(activity);
			}
		});

		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SybeMexConfig.Media media = ((SybeMexConfig.HomePage.MediaTile) tile).media;
				MediaPlayerService.play(activity, Uri.parse(media.url), media.notify_title, media.notify_subtitle);
			}
		});

		volumeBar.setMax(100);

		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// The 0..100 bar maps to a 0.0..1.0 volume, so 50 gives 0.5. This runs for user
				// drags and for code-driven changes alike.
				MediaPlayerService.volume(activity, progress / 100.f);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});
	}
}
