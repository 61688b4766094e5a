/*
 * Shows an article inside the shared web dialog fragment. When the arguments hold "content",
 * refresh builds a full HTML page from the bundled style and font CSS, an optional header image,
 * the title, an optional author and date row, and the article body, then loads it with no base
 * URL; otherwise loading falls back to the parent's url or content handling. onCreateView must run
 * before refresh, because it stores the Context the CSS readers need, picks the article script for
 * phone or tablet, and applies the saved text size. Link interception is on, so link taps after
 * the page loads leave the view.
 */
package com.bradanor.mobilemet.views.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.bradanor.mobilemet.utils.Logger;
import com.tennesseevalleynow.R;

import java.io.InputStream;

public class TabletArticlesWebView extends TabletWebView
{
	protected static final String TAG = "TabletArticlesWebView";
	
	/**
	 * Sets the layout before the parent's onCreateView inflates it, and turns on intercept, which
	 * the parent's web client reads once a page has finished loading.
	 */
	public TabletArticlesWebView()
	{
		super();
		custom_layout = R.layout.tablet_articles_webview;
		intercept = true;
	}
	
	/**
	 * Maps the stored percentage to one of the five WebView text sizes: 50, 75, 100, 150 and 200
	 * map from smallest to largest, and any other value, such as 125, falls back to normal. Does
	 * nothing before the web view exists.
	 */
	public void setZoomLevel(int zoomlevel)
	{
		if (webview != null)
		{
			if (zoomlevel == 50)
			{
				webview.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
			}
			else if (zoomlevel == 75)
			{
				webview.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			}
			else if (zoomlevel == 100)
			{
				webview.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			}
			else if (zoomlevel == 150)
			{
				webview.getSettings().setTextSize(WebSettings.TextSize.LARGER);
			}
			else if (zoomlevel == 200)
			{
				webview.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
			}
			else
			{
				webview.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			}
		}
	}
	
	@Override
	public void refresh()
	{
		Bundle args = this.getArguments();
		
		// Unlike the parent's refresh, this path needs the arguments to be set.
		if (args.containsKey("content"))
		{
			String fontstring = readFontsCSS();
			
			String page_header = "<html><head><style>" + readStyleCSS() + "</style>" + "<style>" + fontstring + "</style></head><body>"; 
			// The image and the author and date row are optional, and the row appears only when
			// both author and date are present. Title, author and date are HTML-escaped, while
			// content is inserted as given.
			String contentHTML = page_header + 
				"<div id=\"header\">" +
				(args.containsKey("img") ? "<img width=\"100%%\" src=\"" + encode(args.getString("img")) + "\"/>" : "") +
				"<h3>" + encode(args.getString("title")) + "</h3>" +
				"</div>" +
				(args.getString("author") != null && args.getString("date") != null ? "<div id=\"author-info\"><div id=\"author\">" + 
				encode(args.getString("author")) + "</div><div id=\"date\">" + encode(args.getString("date")) + "</div></div>" : "") +
				"<div style=\"color:#212121;font-family:'HelveticaNeueLight','HelveticaNeue-Light', 'Helvetica Neue Light','HelveticaNeue' ,'Helvetica Neue', Helvetica, Arial, 'Lucida Grande', sans-serif; font-weight:300; font-size: 20px; font-stretch:normal;\">" + 
				args.getString("content") + ".</div>" +
				"</body></html>";
			
			webview.loadDataWithBaseURL(null, contentHTML, "text/html", "utf-8", null);
		}
		else
			super.refresh();
	}

	/**
	 * Escapes HTML special characters; a null value becomes the literal text "null", so a missing
	 * title shows as that word.
	 */
	private static String encode(String text)
	{
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}

	/**
	 * Set in onCreateView from the container. If a CSS reader runs before then, it lands in its
	 * catch block and returns an empty string.
	 */
	private Context context;
	
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		context = container.getContext();
		
		if (this.getArguments().containsKey("content"))
		{
			if (!this.getResources().getBoolean(R.bool.tablet_mode))
				javascript_src = "phone_article.js";
			else
				javascript_src = "tablet_article.js";
		}
		// The text size is stored as a percentage under articles.webview.zoomlevel in the private
		// "settings" preferences, and defaults to 100, which is normal size.
		SharedPreferences settings = this.getActivity().getSharedPreferences ("settings", Context.MODE_PRIVATE);
		int zoomlevel = settings.getInt("articles.webview.zoomlevel", 100);
		setZoomLevel(zoomlevel);
		
		return v;
	}
	
	/**
	 * Sizes the buffer from available() and reads until end of stream, decoding with the platform
	 * default charset. Any exception is logged and yields an empty string, so the page is built
	 * without those rules.
	 */
	public String readFontsCSS()
	{
		try
		{
			InputStream stream = context.getResources().openRawResource(R.raw.fonts);
			
			byte[] bytes = new byte[stream.available()];
			while (stream.read(bytes) != -1) {}
			
			return new String(bytes);
		}
		catch (Exception e)
		{
			Logger.eLog("ArticlesAdapter", "" + e.toString());
		}
		
		return "";
	}
	
	/**
	 * Same approach as readFontsCSS, for the main stylesheet, which goes first in the page header.
	 */
	public String readStyleCSS()
	{
		try
		{
			InputStream stream = context.getResources().openRawResource(R.raw.style);
			
			byte[] bytes = new byte[stream.available()];
			while (stream.read(bytes) != -1) {}
			
			return new String(bytes);
		}
		catch (Exception e)
		{
			Logger.eLog("ArticlesAdapter", "" + e.toString());
		}
		
		return "";
	}
}
