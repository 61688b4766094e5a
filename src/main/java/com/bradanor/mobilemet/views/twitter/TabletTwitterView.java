/*
 * Shows a Twitter feed in a web view, embedded or as a dialog, and rebuilds the feed to fit the
 * view's size. The constructor sets the layout and the link-fixing script, and turns off auto
 * refresh. onCreateView finds the Twitter config entry, either from the page wrapper or by looking
 * up the "twitter" argument in twitter_map. It then sets the background and registers this
 * fragment as a global layout listener. On each layout pass, onGlobalLayout converts the web
 * view's pixel size to dp and, when that size changes, stores content formatted for it in the
 * arguments and refreshes. onDestroyView removes the listener and resets the stored size.
 */
package com.bradanor.mobilemet.views.twitter;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.tennesseevalleynow.R;

public class TabletTwitterView extends TabletWebView implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Last size in dp for which content was built; 0 means nothing has been built yet for this
     * view.
     */
    protected int lastWidth = 0;
    protected int lastHeight = 0;

    public TabletTwitterView()
    {
        custom_layout = R.layout.tablet_twitter_webview;
        javascript_src = "fix_twitter_links.js";
        autorefresh = false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        SybeMexConfig.Twitter tw;
        // A TwitterPage wrapper takes precedence; otherwise the "twitter" argument is used as the
        // key into twitter_map.
        SybeMexConfig.Page wrapper = SybeMexConfig.getPage(this);
        if (wrapper != null &&
            wrapper instanceof SybeMexConfig.TwitterPage)
            tw = ((SybeMexConfig.TwitterPage)wrapper).twitter;
        else
            tw = SybeMexApplication.getInstance().config.twitter_map.get(getArguments().getString("twitter"));

        // Stored in the arguments next to the "content" that onGlobalLayout later writes.
        getArguments().putString("baseurl", "http://www.twitter.com");

        webview.getViewTreeObserver().addOnGlobalLayoutListener(this);
        webview.setPadding(0, 0, 0, 0);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        if (tw != null)
            webview.setBackgroundColor(tw.backcolor);

	    if (tw != null)
		    Util.logEvent(this.getActivity().getApplicationContext(), "Twitter Popup: " + tw.url);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Stops layout passes on the old view from rebuilding content.
        webview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        super.onDestroyView();

	    // Resetting the size makes the next view rebuild its content even when it has the same
	    // dimensions.
	    lastHeight = 0;
	    lastWidth = 0;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Switches custom_layout to the dialog variant before the superclass builds the dialog.
        custom_layout = R.layout.tablet_twitter_webview_dialog;

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onGlobalLayout() {
        // Scale is densityDpi over 160; e.g. 320 dpi gives 2.0, so an 800 by 1200 pixel web view
        // counts as 400 by 600 dp.
        float dpi = (float)Resources.getSystem().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
        int width = (int) ((float) webview.getWidth() / dpi);
        int height = (int) ((float) webview.getHeight() / dpi);

        SybeMexConfig.Twitter tw;
        SybeMexConfig.Page wrapper = SybeMexConfig.getPage(this);
        if (wrapper != null &&
            wrapper instanceof SybeMexConfig.TwitterPage)
            tw = ((SybeMexConfig.TwitterPage)wrapper).twitter;
        else
            tw = SybeMexApplication.getInstance().config.twitter_map.get(getArguments().getString("twitter"));

        // Comparing with the last size keeps repeated layout passes at the same size from
        // refreshing again; the size is recorded even when no config entry was found.
        if (width != lastWidth || height != lastHeight) {
            if (tw != null) {
                getArguments().putString("content", tw.formatContent(width, height));
                refresh();
            }

            lastWidth = width;
            lastHeight = height;
        }
    }
}
