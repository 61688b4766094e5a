package com.bradanor.mobilemet.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bradanor.mobilemet.services.MediaPlayerService;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.R;

/**
 * The media page: play, stop and volume controls for the page's stream through
 * MediaPlayerService, whose notification shows the stream's title and subtitle.
 */
public class MediaView extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tablet_media_tile, container, false);
		final SybeMexConfig.Media media = ((SybeMexConfig.MediaPage) SybeMexConfig.getPage(this)).media;

		view.findViewById(R.id.play).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MediaPlayerService.play(getActivity(), Uri.parse(media.url), media.notify_title, media.notify_subtitle);
			}
		});

		view.findViewById(R.id.stop).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MediaPlayerService.stop(getActivity());
			}
		});

		// 0..100 maps to a volume of 0.0..1.0; the player starts at full volume.
		SeekBar volumeBar = (SeekBar) view.findViewById(R.id.volume);
		volumeBar.setMax(100);
		volumeBar.setProgress(100);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
					MediaPlayerService.volume(getActivity(), progress / 100.f);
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

		return view;
	}
}
