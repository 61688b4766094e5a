/*
 * Launches the main screen, then runs the FeedService refresh it requested by hand, waiting for
 * the stored last-update time. From there it drives the News and Top Story pages on phone and
 * tablet and follows an article push through page turns, Back and recreation. A last test inserts
 * rows straight into FeedProvider and checks the newest-item query. The helpers find the pages and
 * views that the assertions read.
 */
package com.bradanor.mobilemet.views.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.ExoVideoPlayerActivity;
import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.activities.TabletArticlesActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.views.RSSArticleView;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * STD_RSS and STD_RSS_ARTICLE: FeedService fills FeedProvider from the served feeds; the News page lists each feed's
 * items and opens them; the Top Story page shows the newest item (the article pager on phone, RSSArticleView on tablet).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * The title the served feed gives its newest item, checked wherever the first or top article
     * is expected.
     */
    private static final String NEWEST = "Storms expected this evening";

    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void phoneNewsListsTheFeedsItemsAndOpensThem() {
        MobileMetActivity main = Harness.launch(null).get();
        // The launch asked for a feed refresh, and it has to be run before any page can list
        // items.
        refreshFeeds();

        Harness.pickPage(main, "News");
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, main.getSupportActionBar().getNavigationMode());
        // On a phone, the feeds are offered as a list navigation with two entries.
        assertEquals(2, main.getSupportActionBar().getNavigationItemCount());
        // the news feed's three items, the last one without a date
        GridView list = (GridView) feedPage(main, "news").getView().findViewById(R.id.categoriesViewList);
        // Items load asynchronously, so the test waits for all three rows to be laid out.
        assertTrue(Harness.waitFor(() -> list.getChildCount() == 3, 5000));
        assertEquals("Pollen count stays high", title(list, 2));

        // a video item plays in the video player
        assertEquals("Radar loop: the line of storms", title(list, 1));
        // The click passes the row's view, its position and its adapter id, as a tap on the second
        // row would.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(ExoVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        ExoVideoPlayerActivity player = Robolectric.buildActivity(ExoVideoPlayerActivity.class, video).setup().get();
        // The VideoView is the first child of the player's container.
        android.widget.VideoView surface = (android.widget.VideoView) ((ViewGroup) player.findViewById(R.id.video_play_activity_video_view)).getChildAt(0);
        assertEquals("http://localhost:18080/content/video.mp4", shadowOf(surface).getVideoURIString());
        // dragging the seek bar of the video controls moves the video there
        SeekBar seek = (SeekBar) ((ViewGroup) ((ViewGroup) player.findViewById(R.id.video_play_activity_video_view)).getChildAt(1)).getChildAt(1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // A start, a change to 40 and a stop make up one full drag by the user.
        drag.onStartTrackingTouch(seek);
        drag.onProgressChanged(seek, 40, true);
        drag.onStopTrackingTouch(seek);
        // The test expects the video's position to take the progress value unchanged, 40.
        assertEquals(40, surface.getCurrentPosition());

        // any other item opens the article pager at that item
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(TabletArticlesActivity.class.getName(), article.getComponent().getClassName());
        TabletArticlesActivity articles = Robolectric.buildActivity(TabletArticlesActivity.class, article).setup().get();
        // The first row is the newest item, so the pager opens on NEWEST.
        assertArticleShown(articles.getSupportFragmentManager().findFragmentByTag("articles_view_pager"), NEWEST);

        Harness.pickPage(main, "Top Story");
        assertTrue(Harness.shownPage(main) instanceof TabletArticlesViewPager);
        assertArticleShown(Harness.shownPage(main), NEWEST);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletNewsHasATabPerFeedAndTopStoryIsTheNewestArticle() {
        MobileMetActivity main = Harness.launch(null).get();
        refreshFeeds();

        Harness.pickPage(main, "News");
        ActionBar bar = main.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        // On a tablet there is one action-bar tab per feed, and the second is labelled Video.
        assertEquals(2, bar.getTabCount());
        assertEquals("Video", bar.getTabAt(1).getText());

        Harness.pickPage(main, "Top Story");
        Fragment story = Harness.shownPage(main);
        assertEquals(RSSArticleView.class, story.getClass());
        WebView page = (WebView) story.getView().findViewById(R.id.webview);
        // The article HTML is loaded asynchronously through loadDataWithBaseURL.
        assertTrue(Harness.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 5000));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(NEWEST));
    }

    /** A push's article link opens the article pager there; the page turned to stays on through Back and a new screen. */
    @Test
    public void theArticlePagerStaysOnThePageTurnedTo() {
        // The extras match those of the intent a push notification carries. STD_RSS_ARTICLE with
        // dataID "news" and a link to the article is expected to open the article pager.
        ActivityController<MobileMetActivity> main = Harness.launchFromPush(new Intent().putExtra("tab", "STD_RSS_ARTICLE")
                .putExtra("deepLink", true).putExtra("openedFromPush", true).putExtra("tabSwitchCookie", 5)
                .putExtra("dataID", "news").putExtra("dataURL", "http://localhost:18080/content/web.html#storms"));
        refreshFeeds();
        // The pager can only be read once the config's UI refresh has finished.
        assertTrue(Harness.waitFor(() -> !SybeMexApplication.getInstance().config.refreshingUI, 10000));
        assertArticleShown(Harness.shownPage(main.get()), NEWEST);

        String radar = "Radar loop: the line of storms";
        ((ViewPager) Harness.shownPage(main.get()).getView().findViewById(R.id.articlesViewPager)).setCurrentItem(1);
        assertArticleShown(Harness.shownPage(main.get()), radar);

        Harness.pickPage(main.get(), "Home");
        main.get().onBackPressed();
        // Idling the main looper runs the fragment changes that Back posted, so the pager check
        // sees their result.
        shadowOf(Looper.getMainLooper()).idle();
        assertArticleShown(Harness.shownPage(main.get()), radar);

        // Recreating the activity has to restore the page that was turned to.
        main.recreate();
        assertArticleShown(Harness.shownPage(main.get()), radar);
    }

    @Test
    public void newestItemQueryReturnsTheNewestItem() {
        ContentValues[] items = new ContentValues[3];
        // The dates are deliberately out of order, and the newest one is in the middle.
        String[] dates = {"2020-06-01 10:00:00", "2020-06-03 09:00:00", "2020-06-02 12:00:00"};
        for (int i = 0; i < items.length; i++) {
            items[i] = new ContentValues();
            items[i].put("guid", "item-" + i);
            // All three rows belong to feed 7, the feed the query selects.
            items[i].put("feed", 7);
            items[i].put("title", "Item of " + dates[i]);
            items[i].put("date", dates[i]);
        }
        Harness.app().getContentResolver().bulkInsert(FeedProvider.Items.CONTENT_URI, items);

        // the query of the feed tiles and RSSArticleView
        Cursor newest = Harness.app().getContentResolver().query(FeedProvider.Items.CONTENT_URI, new String[]{"title"},
                "feed = ?", new String[]{"7"}, "date DESC LIMIT 1");
        assertEquals(1, newest.getCount());
        newest.moveToFirst();
        assertEquals("Item of 2020-06-03 09:00:00", newest.getString(0));
        // The cursor is closed by hand once it has been read.
        newest.close();
    }

    /** Runs the feed refresh the shown page asked for, as Android runs the started service, to its end. */
    private static void refreshFeeds() {
        // This takes the refresh that the shown page requested, and null means none was started.
        Intent refresh = Harness.nextStartedService(FeedService.class);
        assertNotNull("no feed refresh was asked for", refresh);
        // Robolectric doesn't run started services on its own, so the intent service is created
        // and given the command here.
        Robolectric.buildIntentService(FeedService.class, refresh).create().startCommand(0, 1);
        SharedPreferences settings = Harness.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A stored last-update time above the default of 0 marks the refresh as finished.
        assertTrue(Harness.waitFor(() -> settings.getLong("FeedService.LastUpdate", 0) > 0, 10000));
    }

    /** The News page's page of the feed with this config id. */
    private static Fragment feedPage(MobileMetActivity main, String feedId) {
        // The config id is turned into the feed's database _id, which each page carries in its
        // "feed" argument.
        long feed = SybeMexApplication.getInstance().config.feed_map.get(feedId)._id;
        Fragment pager = Harness.shownPage(main).getChildFragmentManager().findFragmentByTag("categories_view_pager");
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            if (page instanceof TabletCategoriesView && page.getArguments().getLong("feed") == feed) {
                return page;
            }
        }
        // No page carried that feed's id.
        throw new AssertionError("no page of feed " + feedId);
    }

    private static String title(GridView list, int position) {
        // position indexes the laid-out child views, which matches adapter positions only while
        // every row is on screen.
        return ((TextView) list.getChildAt(position).findViewById(R.id.txtTitle)).getText().toString();
    }

    /** The article pager shows the article with this title, its text in the page's web view. */
    private static void assertArticleShown(Fragment articlePager, String title) {
        ViewPager pager = (ViewPager) articlePager.getView().findViewById(R.id.articlesViewPager);
        // The pager needs adapter items and laid-out children before its current page exists.
        assertTrue(Harness.waitFor(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0, 5000));
        // The page fragment is taken from the adapter at the current index.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        View web = page.getView().findViewById(R.id.webview);
        // The title has to appear in the HTML last loaded into that page's WebView.
        assertTrue(shadowOf((WebView) web).getLastLoadDataWithBaseURL().data.contains(title));
    }
}
