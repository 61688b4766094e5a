package com.bradanor.mobilemet.views.tiles;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.web.TabletArticlesWebView;

/**
 * One TabletArticlesWebView page per item row of TabletArticlesViewPager's cursor (columns _id,
 * title, author, content, date, icon, url). In link display a page loads the item's url instead of
 * showing its content.
 */
public class ArticlePagerAdapter extends FragmentStatePagerAdapter
{
	private final int pageId;
	private final boolean linkDisplay;
	private Cursor cursor;

	public ArticlePagerAdapter(Fragment fragment, int pageId, ViewPager viewPager, boolean linkDisplay)
	{
		super(fragment.getChildFragmentManager());
		this.pageId = pageId;
		this.linkDisplay = linkDisplay;
	}

	public Cursor getCursor()
	{
		return cursor;
	}

	public void swapCursor(Cursor cursor)
	{
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Fragment getItem(int position)
	{
		cursor.moveToPosition(position);

		// The page's ad units come with it, so the article pages show the page's ads.
		Bundle args = new Bundle();
		SybeMexConfig.Page page = SybeMexApplication.getInstance().config.getPage(pageId);
		if (page != null)
			page.getBundle(args);
		args.putInt("page_id", pageId);
		args.putString("title", cursor.getString(1));
		args.putString("author", cursor.getString(2));
		args.putString("date", cursor.getString(4));
		if (cursor.getString(5) != null)
			args.putString("img", cursor.getString(5));
		args.putString("url", cursor.getString(6));
		if (!linkDisplay)
			args.putString("content", cursor.getString(3));

		TabletArticlesWebView view = new TabletArticlesWebView();
		view.setArguments(args);
		return view;
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Pages are rebuilt after each cursor swap, since rows may have moved.
		return PagerAdapter.POSITION_NONE;
	}
}
