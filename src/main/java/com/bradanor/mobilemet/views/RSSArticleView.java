/*
 * Shows the newest item of the RSS feed configured for this page inside the tablet web view. A
 * CursorLoader queries the feed provider once the activity exists. Depending on the feed's
 * item_display setting, the result either loads the item's URL or renders its title, author and
 * content as HTML. The item's link and title are kept so the share menu entry can send them, and
 * they are cleared when the loader resets.
 */
package com.bradanor.mobilemet.views;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.tennesseevalleynow.R;

public class RSSArticleView extends TabletWebView implements LoaderManager.LoaderCallbacks<Cursor> {
	protected final static String TAG = "BaronWx:RSSArticleView";
	
	/**
	 * Column order fixes the cursor indexes used below: 0 title, 1 author, 2 content, 3 url.
	 */
	private static final String[] projection = new String[] {
		  "title", 
		  "author",
		  "content",
		  "url"
	};
    /**
     * Set from the loaded item and cleared on reset; sharing needs both to be non-null.
     */
    private String link = null;
    private String title = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Loader id 0, with this fragment as its callbacks; onCreateLoader builds the query for
	    // it.
	    getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// link is still null here if the loader has not delivered an item yet.
		Util.logPageView(this.getActivity().getApplicationContext(), this, link);	
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The base class reads this layout and javascript_src, so both must be set before
    	// super.onCreateView.
    	custom_layout = R.layout.tablet_articles_webview; //Use the tablet webview layout
    	
    	//The javascript differs between phone and tablet, so pick the file here
    	//and let the base class use it
    	if (    !getResources().getBoolean(R.bool.tablet_mode) )
    	{ 
    		javascript_src = "phone_article.js";
    	}
    	else
    	{
    	   javascript_src = "tablet_article.js";
    	}
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SybeMexConfig.RSSArticlePage page = (SybeMexConfig.RSSArticlePage)SybeMexConfig.getPage(this);
    	
    	// Selects items of this page's feed id, newest first; the LIMIT 1 added after the sort
    	// order keeps only the latest one.
    	return new CursorLoader(this.getActivity(), FeedProvider.Items.CONTENT_URI, 
    			projection, "feed = ?", new String[] { String.valueOf(page.feed._id) }, "date DESC LIMIT 1");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		SybeMexConfig.RSSArticlePage page = (SybeMexConfig.RSSArticlePage)SybeMexConfig.getPage(this);
		if (data.moveToFirst()) 
		{
            this.link = data.getString(3);
            this.title = data.getString(0);
			// "link" loads the article's own URL; any other setting renders the stored content
			// locally with no base URL.
			if (page.feed.item_display.equalsIgnoreCase("link"))
			{
				webview.loadUrl(data.getString(3));
			}
			else
			{
				String articleHtml = Util.formatArticle(data.getString(0), data.getString(1), data.getString(2));
				webview.loadDataWithBaseURL(null, articleHtml, "text/html", "utf-8", null);
			}
		}
		else //When there is no content, display a blank page
		{
			webview.loadUrl("about:blank");
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//When the loader is reset, display a blank page
        if (webview != null) {
		    webview.loadUrl("about:blank");
        }
        this.link = null;
        this.title = null;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.dLog(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rss_article_view_options, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.dLog(TAG, "onOptionsItemSelected()");
        if (item.getItemId() == R.id.shareArticle) {
            // Without a loaded item nothing is shared, but the selection is still passed on to the
            // superclass.
            if (this.link != null && this.title != null) {
                Intent linkIntent = new Intent(Intent.ACTION_SEND);
                linkIntent.setType("text/plain");
                linkIntent.putExtra(Intent.EXTRA_SUBJECT, this.title);
                linkIntent.putExtra(Intent.EXTRA_TEXT, this.link);
                startActivity(Intent.createChooser(linkIntent, "Share Link"));
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyOptionsMenu() {
        Logger.dLog(TAG, "onDestroyOptionsMenu");

        super.onDestroyOptionsMenu();
    }
}
