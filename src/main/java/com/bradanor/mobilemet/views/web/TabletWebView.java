/*
 * Dialog fragment hosting a video-capable web view that shows either a url or inline HTML taken
 * from its arguments. onCreateView reads a script from assets, configures the view, and installs a
 * client that runs that script and tries to play the first video after each page finishes; onStart
 * then calls refresh to load the page. Subclasses change behaviour by setting the protected fields
 * custom_layout, javascript_src, intercept and autorefresh before the view is built. A
 * JavascriptThunk is exposed to page script for logging and launching links and is marked closed
 * in onDestroy, while back presses go to the video chrome client.
 */
package com.bradanor.mobilemet.views.web;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.views.video.VideoEnabledWebChromeClient;
import com.bradanor.mobilemet.views.video.VideoEnabledWebView;
import com.tennesseevalleynow.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TabletWebView extends DialogFragment implements Util.OnBackPressedListener
{
	protected static final String TAG = "TabletWebView";
	
	protected FrameLayout mainframe;
	protected LinearLayout webframe;
	
	protected VideoEnabledWebChromeClient webChromeClient;
	protected VideoEnabledWebView webview;
	
	/**
	 * Inflated in onCreateView; the layout is expected to contain the webview, videoLayout and
	 * nonVideoLayout ids.
	 */
	protected int custom_layout = R.layout.tablet_twitter_webview;
	protected View custom = null;
	protected WebChromeClient.CustomViewCallback customcallback = null;
	
	/**
	 * Cached script text. Empty means not loaded yet, so loadJavaScript reads the asset at most
	 * once per successful load.
	 */
	protected String javascript = "";
	/**
	 * Asset file name; null skips script loading.
	 */
	protected String javascript_src = "fix_twitter_links.js";
	
	protected boolean destroyed = false;
	/**
	 * When true, onStart reloads the page from the arguments each time the fragment starts.
	 */
	protected boolean autorefresh = true;
	/**
	 * When true, navigations that happen after a page has finished loading are handed to an
	 * outside app instead of the web view.
	 */
	protected boolean intercept = false;
	
    /**
     * Reads the asset in 1024-char chunks with the default charset. An IOException leaves
     * javascript empty, so a later call tries again.
     */
    public void loadJavaScript()
    {
    	if (javascript.length() == 0)
    	{
    		if (javascript_src == null)
    			return;
    		
    	    try
    	    {
    	        StringBuilder buf=new StringBuilder();
    	        InputStream stream=getActivity().getAssets().open(javascript_src);
    	        InputStreamReader in=new InputStreamReader(stream);
    	        char[] chunk = new char[1024];
    	        int read;

    	        while ((read=in.read(chunk)) != -1)
    	            buf.append(chunk, 0, read);

    	        in.close();

    	        javascript = buf.toString();
    	    }
    	    catch (IOException e)
    	    {
    	  
    	    }
    	}
    }
    
    /**
     * Returns true only when it used up one step of web history. It returns false when there is no
     * view or no history.
     */
    public boolean moveBackBrowserIfNeeded()
	{
		if (webview == null)
			return false;
		
		if (webview.canGoBack())
		{
			webview.goBack();
			return true;
		}
		
		return false;
	}
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// The logged url is null when the arguments have no "url".
    	Util.logPageView(getActivity().getApplicationContext(), this, getUrl());
    	getUrl();
    }
    
    private String getUrl()
    {
    	Bundle args = this.getArguments();
    	
    	if (args == null || !args.containsKey("url"))
    		return null;
    	
    	return args.getString("url");
    }
    
	/**
	 * Creates the thunk here so it exists before onCreateView registers it with the web view and
	 * onDestroy closes it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.dLog(TAG, "onCreate");
		this.setHasOptionsMenu(true);
		
		jsobj = new JavascriptThunk();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
	   Dialog dialog = super.onCreateDialog(savedInstanceState);
        
	   if (this.getArguments() != null)
			dialog.setTitle(this.getArguments().getString("title"));
        
	   this.setStyle(STYLE_NO_TITLE, R.style.BaronWxDialogTheme);
		
	   return dialog;
	}
	
	protected JavascriptThunk jsobj;

	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.dLog(TAG, "onCreateView");
		
		destroyed = false;
		
		View root = inflater.inflate(custom_layout, null, false);
		
		Util.setupAd(this, root, 0);
		
		this.getActivity();
		
		// Loaded before any page so onPageFinished has the script ready to inject.
		loadJavaScript();
		
		root.findViewById(R.id.webviewparent);
		webview = (VideoEnabledWebView) root.findViewById(R.id.webview);
		
		// JavaScript and DOM storage serve the injected script, and the cache is bypassed so each
		// load fetches fresh content. Plugin state is set twice, ending at ON, and playback
		// without a user gesture lets the autoplay call in onPageFinished start video.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDisplayZoomControls(false);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        
        webview.setWebChromeClient(new WebChromeClient() {
        	 
        	public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        	{
        		Logger.dLog(TAG, "onShowCustomView");
        	}
        	
        	public final void onHideCustomView()
        	{
        		Logger.dLog(TAG, "onHideCustomView");
        	}
        	
        	public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
        	{
        		return true;
        	}
        });
        
        webview.setWebViewClient(new WebViewClient() {

        	// False from each page start until it finishes, so navigations while a page is still
        	// loading, such as redirects, stay inside the view.
        	private boolean pageLoaded = false;
        	
        	public final void onPageStarted(final WebView view, String url, Bitmap bitmap)
        	{
        		Logger.dLog(TAG, String.format("onPageStarted %s", url));
        		pageLoaded = false;
        	}
        	
            public final void onPageFinished(final WebView view, String url)
            {
            	Logger.dLog(TAG, String.format("onPageFinished %s", url));
            	
                if (javascript.length() > 0)
                {
                	// The asset script is wrapped as an immediately called function, so it must be
                	// a function expression; for example "function(){...}" becomes
                	// "javascript:(function(){...})();".
                	view.loadUrl(String.format("javascript:(%s)();", javascript));
                }
                
                // Tries to start the first video element. On a page with none, the call throws
                // inside the page, and the console handler above swallows console output.
                view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
                pageLoaded = true;
            }
            
            public final boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	Logger.dLog(TAG, String.format("shouldOverrideUrlLoading %s", url));
            	if (pageLoaded && intercept)
            	{
            		// Returning true after starting ACTION_VIEW stops the web view from loading
            		// the url itself.
            		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    
                    return true;
            	}

            	return false;
            }
            
        });
        
        // Page script reaches the thunk as window.android, for example android.log('x').
        webview.addJavascriptInterface(jsobj, "android");
        
        ViewGroup videoContainer = (ViewGroup) root.findViewById(R.id.videoLayout);
        View nonVideoView = root.findViewById(R.id.nonVideoLayout);
        
        // Built with the two layout containers and the web view, with null passed for the third
        // argument. It replaces the plain chrome client set earlier, since a web view keeps only
        // the last client set.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoView, videoContainer, null, webview);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() 
        {
			
			@Override
			public void toggledFullscreen(boolean fullscreen) 
			{
				// Going fullscreen hides the action bar, sets the fullscreen and keep-screen-on
				// window flags and dims the system bars; the other branch reverses each step. The
				// host activity must be an AppCompatActivity with a support action bar.
				if (fullscreen) 
				{
		            //GO FULLSCREEN
		            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		            actionBar.hide();

		            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();

		            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		            getActivity().getWindow().setAttributes(attrs);

		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		            	getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		        }
		        else
		        { 
		            //GO NOT FULLSCREEN
		            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		            actionBar.show();
		            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
		            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		            getActivity().getWindow().setAttributes(attrs);
		            
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		            	getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
		}
        });
        
        webview.setWebChromeClient(webChromeClient);
        
		return root;
	}
	
	/**
	 * Like onBackPressed, this delegates to the video chrome client, which exists only after
	 * onCreateView has run.
	 */
	public boolean isPlayingVideoFullScreen()
	{
		return webChromeClient.isVideoFullscreen();
	}

	@Override
	public boolean onBackPressed()
	{
		return webChromeClient.onBackPressed();
	}

	@Override
	public void onDestroyView() 
	{
		Logger.dLog(TAG, "onDestroyView()");
		
		super.onDestroyView();
		
		// Replaces the page so its media and scripts stop before the view references are dropped.
		webview.loadUrl("about:blank");
		
		mainframe = null;
		webframe = null;
		webview = null;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (autorefresh)
		{
			refresh();
		}
	}
	
	/**
	 * Inline content wins over url. With "content" it loads that HTML, resolving relative links
	 * against "baseurl" when one is given; otherwise it loads "url", and it does nothing when
	 * neither is present or there are no arguments.
	 */
	public void refresh()
	{
		Bundle args = this.getArguments();
		
		if (args == null)
			return;
		
		if (args.containsKey("content"))
		{
			String baseUrl = null;

			if (args.containsKey("baseurl"))
				baseUrl = args.getString("baseurl");
			
			webview.loadDataWithBaseURL(baseUrl, args.getString("content"), "text/html", "utf-8", null);
			return;
		}
		else if (args.containsKey("url") == false)
			return;

		webview.loadUrl(args.getString("url"));
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		Logger.dLog(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onDestroy()
	{
		Logger.dLog(TAG, "onDestroy()");
		
		super.onDestroy();
		
		// Marks the thunk closed so page script that checks isClosed() can tell the fragment is
		// gone.
		jsobj.close();
		
		if (custom != null)
		{
			custom.setVisibility(View.GONE);
			customcallback.onCustomViewHidden();
		}
	}
	
	public class JavascriptThunk 
	{
		private boolean closed = false;
		
		@JavascriptInterface
	    public void log(String msg)
	    { 
			Logger.iLog(TAG, String.format("JS message: %1$s", msg));
	    }
		
		@JavascriptInterface
	    public void launch(String url)
	    { 
			Logger.iLog(TAG, String.format("Launch: %1$s", url));
			
			// Any page can call this without a tap, so only web links are opened, and only by
			// apps that open links from a browser.
			Uri uri = Uri.parse(url);
			// A url whose scheme is HTTPS in capitals passes, since the check ignores case. A tel
			// or mailto url is ignored, and so is a relative string, because its scheme is null.
			if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
				return;
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);
	    }
		
		@JavascriptInterface
		public boolean isClosed()
		{
			return closed;
		}
		
		public void close()
		{
			closed = true;
		}
	}
}
