/*
 * Drives the main activity's web-backed pages through Robolectric against the local stub server
 * that Harness.server starts once per class. Each test launches MobileMetActivity, picks a page by
 * its menu title with Harness.pickPage and reaches the page's VideoEnabledWebView through
 * R.id.webview in the fragment's view. The web view's shadow exposes the client, chrome client and
 * JavaScript interfaces the app installed, so the tests call them directly in place of a web
 * engine. Full-screen state is read from the action bar, the window's FLAG_FULLSCREEN bit and the
 * visibility of the video and non-video layouts.
 */
package com.bradanor.mobilemet.views.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.video.VideoEnabledWebView;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * STD_WEB, STD_EXTWEB and STD_TWITTER pages: the configured web page, the external browser, the embedded timeline;
 * the script the web views run on each loaded page, and full-screen HTML5 video.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Both the "Weather Blog" page's load and the "Website" page's browser intent are asserted
     * against this one stub-server URL.
     */
    private static final String WEB = "http://localhost:18080/content/web.html";

    @BeforeClass
    public static void server() {
        // The returned server is not kept, because these tests only compare URLs and page content.
        Harness.server();
    }

    @Test
    public void webTwitterAndWebsitePagesShowTheirContent() {
        MobileMetActivity main = Harness.launch(null).get();

        Harness.pickPage(main, "Weather Blog");
        // The shadow's last loaded URL records loadUrl calls, so this shows the page's web view
        // was asked to load WEB.
        assertEquals(WebPageView.class, Harness.shownPage(main).getClass());
        assertEquals(WEB, shadowOf(webView(Harness.shownPage(main))).getLastLoadedUrl());

        Harness.pickPage(main, "Twitter");
        assertEquals(TabletTwitterView.class, Harness.shownPage(main).getClass());
        // Robolectric's web view never takes its frame (WebView.setFrame goes to its provider): it gets the frame's
        // size, as on a device, and the next layout tells the page
        WebView timelineView = webView(Harness.shownPage(main));
        View frame = (View) timelineView.getParent();
        timelineView.setRight(frame.getWidth());
        timelineView.setBottom(frame.getHeight());
        timelineView.requestLayout();
        ShadowWebView twitter = shadowOf(timelineView);
        // The timeline HTML arrives only after the layout pass above, so this polls for up to
        // three seconds and fails if loadDataWithBaseURL was never called.
        assertTrue(Harness.waitFor(() -> twitter.getLastLoadDataWithBaseURL() != null, 3000));
        // The timeline is loaded as inline HTML with this base URL, against which any relative
        // URLs in that HTML resolve.
        assertEquals("http://www.twitter.com", twitter.getLastLoadDataWithBaseURL().baseUrl);
        String timeline = twitter.getLastLoadDataWithBaseURL().data;
        // The timeline itself is the failure message, so a mismatch prints the HTML that was
        // loaded.
        assertTrue(timeline, timeline.contains("href=\"http://localhost:18080/content/twitter.html\"")
                && timeline.contains("data-widget-id=\"100000000000000001\""));

        Harness.pickPage(main, "Website");
        // Picking "Website" shows no fragment; it starts a VIEW intent, which
        // getNextStartedActivity takes off the shadow's queue of started activities.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(WEB, browser.getDataString());
    }

    /** The bridge the app gives each page (its "android" object) opens a web link in a browser, and nothing else. */
    @Test
    public void aPageOpensOnlyWebLinksThroughTheApp() {
        MobileMetActivity main = Harness.launch(null).get();
        // The object registered under the JavaScript name "android" is read back from the shadow
        // and called as page script would call it.
        TabletWebView.JavascriptThunk android = (TabletWebView.JavascriptThunk)
                shadowOf(webView(Harness.pickPage(main, "Weather Blog"))).getJavascriptInterface("android");

        android.launch(WEB);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WEB, browser.getDataString());
        // BROWSABLE limits the intent to activities that accept links opened from a browser.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        android.launch("tel:2565551234");
        // Null here also depends on the earlier intent having been taken off the queue above, so
        // any intent found now came from the tel: call.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The sw600dp-land qualifiers make the activity use its large-screen landscape resources for
     * this test.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void webPageRunsItsScriptAndPlaysVideoFullScreen() {
        MobileMetActivity main = Harness.launch(null).get();
        Harness.pickPage(main, "Weather Blog");
        View shown = Harness.shownPage(main).getView();
        VideoEnabledWebView web = webView(Harness.shownPage(main));

        // once the page has loaded, the app's script (fix_twitter_links.js) runs in it
        List<String> loaded = new ArrayList<>();
        // A recording WebView whose loadUrl stores the URL instead of loading it, so the script
        // the client injects can be read back.
        WebView page = new WebView(main) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        // The app's WebViewClient is called directly, as the engine would when a page finishes,
        // with the recording view in place of the real one.
        shadowOf(web).getWebViewClient().onPageFinished(page, WEB);
        // Injected script arrives as a javascript: URL; the check needs both the self-invoking
        // function opening and the line that sets each link's target.
        assertTrue(loaded.toString(), loaded.stream().anyMatch(url -> url.startsWith("javascript:(function()")
                && url.contains("links[i].target = '_self'")));

        // the page's video asks for full screen: a frame with the video surface in focus
        FrameLayout frame = new FrameLayout(main);
        SurfaceView surface = new SurfaceView(main);
        // Both focus flags are set so requestFocus below can take focus whether or not the view
        // tree is in touch mode.
        surface.setFocusable(true);
        surface.setFocusableInTouchMode(true);
        frame.addView(surface);
        surface.requestFocus();
        // A one-element array lets the lambda record that the chrome client called the hide
        // callback, which it is expected to do when it leaves full screen.
        boolean[] hidden = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(frame, () -> hidden[0] = true);
        View videoLayout = shown.findViewById(R.id.videoLayout);
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        // The custom view must be a direct child of videoLayout, not placed elsewhere in the
        // hierarchy.
        assertEquals(frame.getParent(), videoLayout);
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.nonVideoLayout).getVisibility());
        assertFalse(main.getSupportActionBar().isShowing());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // the video ends: the script the client gave the page tells the web view, which leaves full screen
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("_VideoEnabledWebView.notifyVideoEnd()"));
        ((VideoEnabledWebView.VideoEndInterface) shadowOf(web).getJavascriptInterface("_VideoEnabledWebView")).notifyVideoEnd();
        // Polls up to one second for the hide callback; the flag is asserted on the next line so a
        // timeout fails there.
        Harness.waitFor(() -> hidden[0], 1000);
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(View.INVISIBLE, videoLayout.getVisibility());
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void backDuringFullScreenVideoLeavesFullScreenThenThePage() {
        MobileMetActivity main = Harness.launch(null).get();
        Fragment web = Harness.pickPage(main, "Weather Blog");
        // An empty callback is enough here because the test only checks the activity's full-screen
        // state.
        shadowOf(webView(web)).getWebChromeClient().onShowCustomView(new FrameLayout(main), () -> { });
        assertFalse(main.getSupportActionBar().isShowing());

        back(main);
        assertTrue(main.getSupportActionBar().isShowing());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertSame(web, Harness.shownPage(main));

        back(main);
        // Only that the page changed is checked, not which page replaced it.
        assertNotSame(web, Harness.shownPage(main));
    }

    /**
     * Sends a whole key press, down then up, and then idles the main looper so work the activity
     * posts runs before the caller asserts.
     */
    private static void back(MobileMetActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment must already have its view, as it does after pickPage or shownPage.
     */
    private static VideoEnabledWebView webView(Fragment page) {
        return (VideoEnabledWebView) page.getView().findViewById(R.id.webview);
    }
}
