/*
 * A fragment that pages through one feed's articles, newest first. A CursorLoader reads them from
 * FeedProvider and hands the cursor to ArticlePagerAdapter. onLoadFinished picks the page to show
 * from dataUrl or currentItemId. Those fields are set from the arguments in onCreate, updated by
 * the page-change listener, and saved as "current" in onSaveInstanceState. The options menu moves
 * between pages, shares the shown article, and steps a stored zoom level that it pushes to the
 * child article fragments. onActivityCreated uses the pager found in onCreateView, and
 * onDestroyView drops adapter and pager, so later callbacks test them for null.
 */
package com.bradanor.mobilemet.views.tiles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.web.TabletArticlesWebView;
import com.tennesseevalleynow.R;

public class TabletArticlesViewPager extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Callers read columns by index from this order: 0 is the row id, 1 the title and 6 the url.
	 */
	private static final String[] PROJECTION = new String[]
			{
					BaseColumns._ID,
					"title",
					"author",
					"content",
					"date",
					"icon",
					"url"
			};

	private ViewPager viewPager = null;

	/**
	 * When non-null, this url, not currentItemId, decides the page to show in onLoadFinished.
	 */
	private String dataUrl = null;

	private long itemId;
	/**
	 * The row id of the article to show or keep showing; it is the fallback match when dataUrl is
	 * null.
	 */
	private long currentItemId;

	protected ArticlePagerAdapter adapter = null;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// With no "dataURL" argument, getString gives null and items are matched by id instead.
		dataUrl = getArguments().getString("dataURL");

		// Bundle.getLong gives 0 when the "item" key is absent.
		itemId = getArguments().getLong("item");

		// After recreation, the saved "current" id keeps the page that was showing, in place of
		// the "dataURL" argument too; otherwise (also when the state was saved without a view)
		// the page starts at the "item" argument.
		if (null != savedInstanceState && savedInstanceState.containsKey("current"))
		{
			currentItemId = savedInstanceState.getLong("current");
			dataUrl = null;
		}
		else
			currentItemId = itemId;
	}

	@Override
	public void onResume()
	{
		Logger.dLog("TabletArticlesViewPager", "onResume()");
		super.onResume();
		Util.logPageView(getActivity().getApplicationContext(), this);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		Logger.dLog("TabletArticlesViewPager", "onCreateOptionsMenu()");
		super.onCreateOptionsMenu(menu, inflater);

		menu.clear();

		inflater.inflate(R.menu.tablet_articles_view_options, menu);
	}

	/**
	 * Moves one step along the ladder 50, 75, 100, 150, 200. For example, zooming in from 100
	 * gives 150, while zooming in at 200 changes nothing and writes nothing. A stored value off
	 * the ladder, such as 120, never moves.
	 */
	protected void updateZoomLevel(final int inc)
	{
		boolean changed = false;
		final SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// With no stored level, the ladder starts at 100.
		int zoomLevel = settings.getInt("articles.webview.zoomlevel", 100);

		if (inc > 0) //Zoom in
		{
			switch (zoomLevel)
			{
				case 50:
					zoomLevel = 75;
					changed = true;
					break;
				case 75:
					zoomLevel = 100;
					changed = true;
					break;
				case 100:
					zoomLevel = 150;
					changed = true;
					break;
				case 150:
					zoomLevel = 200;
					changed = true;
					break;
				default:
					break;
			}
		}
		else
		{
			switch (zoomLevel)
			{
				case 75:
					zoomLevel = 50;
					changed = true;
					break;
				case 100:
					zoomLevel = 75;
					changed = true;
					break;
				case 150:
					zoomLevel = 100;
					changed = true;
					break;
				case 200:
					zoomLevel = 150;
					changed = true;
					break;
				default:
					break;
			}
		}

		// The value is stored first so new article pages read it, then the live child fragments
		// are updated in place.
		if(changed)
		{
			final SharedPreferences.Editor editor = settings.edit();
			editor.putInt("articles.webview.zoomlevel", zoomLevel);
			editor.commit();

			final List<Fragment> fragments = getChildFragmentManager().getFragments();

			for (final Fragment fragment : fragments)
			{
				final TabletArticlesWebView articleView = ((TabletArticlesWebView)fragment);
				if(null != articleView)
					articleView.setZoomLevel(zoomLevel);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		Logger.dLog("TabletArticlesViewPager", "onOptionsItemSelected()");

		switch (item.getItemId())
		{
			case R.id.articlePrev:
				// ViewPager clamps an out-of-range index, so Prev on the first page and Next on
				// the last leave the page as it is.
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
				return true;
			case R.id.articleNext:
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				return true;
			case R.id.fontInc:
				updateZoomLevel(1);
				return true;
			case R.id.fontDec:
				updateZoomLevel(-1);
				return true;
			case R.id.shareArticle:
				if (viewPager == null || adapter == null)
					break;

				final int pos = viewPager.getCurrentItem();
				final Cursor cursor = adapter.getCursor();
				if(null != cursor && pos >= 0)
				{
					// The pager position is used as the cursor row, which holds because the
					// adapter pages over this same cursor.
					cursor.moveToPosition(pos);

					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// Column 1 is the title. Column 6 below is the url that is shared as the text.
					intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s", cursor.getString(1)));
					intent.putExtra(Intent.EXTRA_TEXT, cursor.getString(6));
					startActivity(Intent.createChooser(intent, "Share Link"));
				}
		}

		// Share and unknown items reach the superclass result, since only the other cases return
		// true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup group, final Bundle savedInstanceState)
	{
		Logger.dLog("TabletArticlesViewPager", "onCreateView()");

		final View ret = inflater.inflate(R.layout.tablet_articles_viewpager, group, false);

		viewPager = (ViewPager) ret.findViewById(R.id.articlesViewPager);

		return ret;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final SybeMexConfig.Feed feed = SybeMexApplication.getInstance().config.getFeed(getArguments().getLong("feed"));
		
		// The last flag is true only when the feed is found and its item_display is "link"; a
		// missing feed gives false.
		adapter = new ArticlePagerAdapter(this, getArguments().getInt("page_id"), viewPager, (null != feed && feed.item_display.contentEquals("link")));
		viewPager.setAdapter(adapter);
		// The page shown becomes the one to keep, by its url, whose row a feed refresh replaces,
		// and by its id.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(final int position)
			{
				final Cursor cursor = adapter.getCursor();
				if (null != cursor && cursor.moveToPosition(position))
				{
					currentItemId = cursor.getLong(0);
					dataUrl = cursor.getString(6);
				}
			}
		});

		// Loader id 0 is this fragment's only loader, so after recreation the LoaderManager can
		// hand back the existing cursor.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy()
	{
		Logger.dLog("TabletArticlesViewPager", "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		Logger.dLog("TabletArticlesViewPager", "onDestroyView()");
		super.onDestroyView();

		adapter = null;
		viewPager = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
	{
		// Loads every item of the feed in the "feed" argument, newest first, which fixes the page
		// order.
		return new CursorLoader(getActivity(), FeedProvider.Items.CONTENT_URI,
				PROJECTION,
				"feed = ?",
				new String[] { String.valueOf(getArguments().getLong("feed")) },
				"date DESC");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor)
	{
		// Items are matched by url when dataURL was given or a page was turned to, otherwise by
		// id. With no match, the first (newest) item is shown.
		int pos = 0;

		// A delivered cursor may already have been moved, for example by the share action, so the
		// scan rewinds to before the first row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext())
		{
			if (null != dataUrl)
			{
				if (dataUrl.equals(cursor.getString(6)))
				{
					pos = cursor.getPosition();
					break;
				}
			}
			else
			{
				if (cursor.getLong(0) == currentItemId)
				{
					pos = cursor.getPosition();
					break;
				}
			}
		}

		adapter.swapCursor(cursor);
		// Passing false jumps straight to the matched page without a scroll animation.
		viewPager.setCurrentItem(pos, false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader)
	{
		// The adapter can already be null if the view was destroyed before the loader reset.
		if (null != adapter)
			adapter.swapCursor(null);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Without a view there is nothing to save, and onCreate then falls back to the "item"
		// argument.
		if (null == adapter || null == viewPager)
			return;

		final Cursor cursor = adapter.getCursor();

		if (null == cursor)
			return;

		if (cursor.moveToPosition(viewPager.getCurrentItem()))
			outState.putLong("current", cursor.getLong(0));
	}
}
