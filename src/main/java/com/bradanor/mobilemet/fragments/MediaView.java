package com.bradanor.mobilemet.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.tiles.TabletMediaViewHolder;
import com.tennesseevalleynow.R;

/**
 * The media page: the home media tile's play, stop and volume controls for the page's stream.
 */
public class MediaView extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SybeMexConfig.Media media = ((SybeMexConfig.MediaPage) SybeMexConfig.getPage(this)).media;
		TabletMediaViewHolder controls = new TabletMediaViewHolder(container, getActivity());

		// The player starts at full volume; set before the tile's listener, so no command is sent.
		((SeekBar) controls.itemView.findViewById(R.id.volume)).setProgress(100);
		controls.onBindData(new SybeMexConfig.HomePage.MediaTile(media, SybeMexConfig.HomePage.Tile.TileSize.FULL));
		return controls.itemView;
	}
}
