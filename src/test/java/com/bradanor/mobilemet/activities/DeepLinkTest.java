/*
 * Tests with Robolectric how intents from notifications choose what the app shows. push builds a
 * landing-page intent with the tab, deep-link, push and cookie extras, and each test launches
 * through Harness and then checks the shown page, its arguments or what was stored. Cases cover
 * the map, a feed missing from the config, a web page and a feed article. The last two tests
 * instead send a tab request and a popup message to a landing page while the main screen is
 * paused, and expect the landing page to pass them on and close.
 */
package com.bradanor.mobilemet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.application.SybeMexApplication.TabType;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /** The landing page intent a push notification opens (IntentReceiver). */
    private static Intent push(TabType tab) {
        // The cookie 5 is what the map test later expects in the stored preferences.
        return new Intent().putExtra("tab", tab.toString()).putExtra("deepLink", true).putExtra("openedFromPush", true)
                .putExtra("tabSwitchCookie", 5);
    }

    @Test
    public void aPushDeepLinkOpensTheMapAndKeepsItsCookie() {
        ActivityController<MobileMetActivity> controller = Harness.launch(push(TabType.STD_MAP));
        MobileMetActivity main = controller.get();

        assertEquals(BSMapFragment.class, Harness.shownPage(main).getClass());
        assertEquals("Map", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString().trim());
        assertTrue(SybeMexApplication.getInstance().startingFromPush);
        // The default 0 makes the check fail if the cookie was never stored.
        assertEquals(5, main.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE).getInt("lastTabSwitchCookie", 0));

        // the user goes on to another page, leaves the app and comes back to that page
        Class<?> forecast = Harness.pickPage(main, "Forecast").getClass();
        // After picking another page, stopping and restarting the screen must keep that page, so
        // the deep link isn't replayed on resume.
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(forecast, Harness.shownPage(main).getClass());
    }

    /** A push naming a feed the config does not have (IntentReceiver's text when the push has no dataID). */
    @Test
    public void aFeedDeepLinkToAFeedTheConfigLacksOpensHome() {
        // A dataID the config has no feed for must fall back to the home page.
        MobileMetActivity main = Harness.launch(push(TabType.STD_RSS).putExtra("dataID", "Data ID Not Present")).get();

        assertEquals(TabletHomePage.class, Harness.shownPage(main).getClass());
    }

    @Test
    public void aWebDeepLinkLoadsItsAddress() {
        String url = "http://localhost:18080/content/web.html";

        // The web page's shadow must report the same address as last loaded.
        MobileMetActivity main = Harness.launch(push(TabType.STD_WEB).putExtra("dataURL", url)).get();

        Fragment page = Harness.shownPage(main);
        assertEquals(TabletWebView.class, page.getClass());
        assertEquals(url, shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The article's feed refreshes (FeedService), as when the feed's page is picked from the side menu. */
    @Test
    public void anArticleDeepLinkOpensTheArticlesOfItsFeed() throws InterruptedException {
        String item = "http://localhost:18080/content/web.html#storms";
        MobileMetActivity main = Harness.launchFromPush(push(TabType.STD_RSS_ARTICLE).putExtra("dataID", "news").putExtra("dataURL", item)).get();
        // Opening the article must start FeedService, the feed refresh.
        assertNotNull(Harness.nextStartedService(FeedService.class));
        // the main screen's refresh of the UI config downloads on its own thread; the feeds the main thread reads
        // (busy here) are not replaced under it
        SybeMexConfig config = SybeMexApplication.getInstance().config;
        SybeMexConfig.Feed news = config.feed_map.get("news");
        // Polls in 20 ms steps for up to 10 seconds while the UI config refresh runs; the news
        // feed object must then be the same one read before.
        for (long end = System.currentTimeMillis() + 10000; config.refreshingUI && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertSame(news, config.feed_map.get("news"));
        // Fails if the refresh is still running after the 10000 limit.
        assertTrue(Harness.waitFor(() -> !SybeMexApplication.getInstance().config.refreshingUI, 10000));

        Fragment page = Harness.shownPage(main);
        assertEquals(TabletArticlesViewPager.class, page.getClass());
        // The page's arguments must carry the config's id for the news feed and the article
        // address from the intent.
        assertEquals(SybeMexApplication.getInstance().config.feed_map.get("news")._id, page.getArguments().getLong("feed"));
        assertEquals(item, page.getArguments().getString("dataURL"));
    }

    /** A notification asks the running app for a tab (no deep link): the landing page only passes it on and closes. */
    @Test
    public void aRequestedTabSwitchesTheRunningMainScreen() {
        ActivityController<MobileMetActivity> main = Harness.launch(null);
        // The main screen is paused, as when a notification is tapped while the app runs behind
        // it.
        main.pause();

        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class,
                new Intent().putExtra("tab", TabType.STD_MAP.toString())).setup().get();
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(landing.isFinishing());
        // The landing page finishes without starting any activity; the resumed main screen must
        // then show the map itself.
        assertNull(shadowOf(landing).getNextStartedActivity());
        assertEquals(BSMapFragment.class, Harness.shownPage(main.get()).getClass());
    }

    @Test
    public void aFailedUploadNoticeShowsItsMessageOnTheMainScreen() {
        ActivityController<MobileMetActivity> main = Harness.launch(null);
        // Same pattern as the tab case, with a message resource id instead of a tab.
        main.pause();

        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class,
                new Intent().putExtra("requestedPopupMessage", R.string.uploadFailed)).setup().get();
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(landing.isFinishing());
        // The latest alert dialog's title must be the upload failure text.
        assertEquals(main.get().getString(R.string.uploadFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
