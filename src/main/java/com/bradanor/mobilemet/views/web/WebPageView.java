/*
 * Shows a configured web page inside the shared web fragment and lets the user share its link.
 * refresh looks up this fragment's page entry in SybeMexConfig, blanks the view and clears its
 * history, then loads the entry's url and stores that url and the entry's title for sharing.
 * onResume reloads only when the view has no back history, so browsing inside the site survives a
 * resume. The share menu item sends the stored title as subject and the url as text.
 */
package com.bradanor.mobilemet.views.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.R;

public class WebPageView extends TabletWebView implements Util.PageRefresh {
    protected static final String TAG = "BaronWx:WebPageView";

    private String currentUrl = null;
    private String pageTitle = null;

	public WebPageView()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		return v;
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		Logger.dLog(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rss_article_view_options, menu);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
        if (webview != null) {
            if (!webview.canGoBack()) {
                refresh();
            }
        }
	}

	@Override
	public void refresh()
	{
        if (webview != null) {
            // The cast assumes this fragment's config entry is a WebPage with a www url.
            SybeMexConfig.WebPage page = (SybeMexConfig.WebPage) SybeMexConfig.getPage(this);
            // Blanking the page and clearing history before the load keeps earlier pages out of
            // the back stack, so canGoBack reflects only links followed on this page.
            webview.loadUrl("about:blank");
            webview.clearHistory();
            webview.loadUrl(page.www.url);
            currentUrl = page.www.url;
            pageTitle = page.title;
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.dLog(TAG, "onOptionsItemSelected()");
		int id = item.getItemId();

		// Sharing does nothing until refresh has stored both values, and the item is passed on to
		// super either way.
		if (id == R.id.shareArticle) {
            if (currentUrl != null && pageTitle != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, pageTitle);
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentUrl);
                startActivity(Intent.createChooser(sendIntent, "Share Link"));
            }
        }

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroyOptionsMenu()
	{
		Logger.dLog(TAG, "onDestroyOptionsMenu");
		super.onDestroyOptionsMenu();
	}
}
