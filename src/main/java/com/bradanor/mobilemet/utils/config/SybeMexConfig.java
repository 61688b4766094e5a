/*
 * Loads the app's page and home-tile layout from a JSON document, read from a downloaded zip
 * archive when one can be opened and otherwise from a bundled asset, and turns it into Page, Tile
 * and data objects. In loadUIConfig, the "data" section comes first: it fills the id-keyed maps
 * for feeds, Twitter timelines, ads, media and web links. The phone or tablet "pages" section is
 * parsed next, and its pages and tiles resolve their references by looking ids up in those maps.
 * After that, feed tiles are linked to the category pages that list the same feed, and the feeds
 * are written to the feed content provider so each gets a database id. The pages list and maps are
 * shared instance state that callers read afterwards, while the opened archive is static so the
 * image lookup helpers can use it. Remote refreshes of the layout and of a separate product
 * configuration run off the main thread and end by notifying registered listeners.
 */
package com.bradanor.mobilemet.utils.config;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.listeners.ProductDownloadListener;
import com.bradanor.mobilemet.listeners.UIDownloadListener;
import com.bradanor.mobilemet.models.FeedProvider;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tennesseevalleynow.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SybeMexConfig {

    /**
     * Listeners called by refreshDynamicUI after its second, main-thread load; the list is also
     * read on the main thread at that point, so register and remove them from the main thread.
     */
    List<UIDownloadListener> uiDownloadListeners = new ArrayList<UIDownloadListener>();
    /**
     * Listeners called by refreshProductConfig whether or not a download happened; in the download
     * branch they run on the AsyncTask worker thread, in the skip branch on the caller's thread.
     */
    List<ProductDownloadListener> productDownloadListeners = new ArrayList<ProductDownloadListener>();
    
    /**
     * Re-entry guard for refreshDynamicUI: while true, further calls return at once. The
     * background thread clears it in its finally block right after posting the reload, so the
     * posted main-thread reload can still be waiting when the flag reads false again.
     */
    public boolean refreshingUI = false;

    // -------------------------------------------------------------
    // Private Members
    private int uiDownloadAttempts = 0;
    /**
     * Both attempt counters only ever increase in this class, so the limit of three checked on
     * failure counts attempts over the whole life of this object, not per refresh.
     */
    private int productDownloadAttempts = 0;

    // -------------------------------------------------------------
    // Pages
    public static class Media {
        /**
         * Built by parseDataMedia: url comes from the required "url" property, while the
         * notify_title and notify_subtitle fields come from optional "title" and "subtitle" and
         * may be null.
         */
        public final String url;
        public final String notify_title;
        public final String notify_subtitle;
        
        Media(String url, String notify_title, String notify_subtitle) {
            this.url = url;
            this.notify_title = notify_title;
            this.notify_subtitle = notify_subtitle;
        }
    }

    public static class Ad {
        /**
         * Either the "key" value of an entry in the data section's "ads" array or the literal
         * "none" of the placeholder that parseDataAds always adds; Page.getBundle hands it on
         * under an adUnitN argument.
         */
        public final String key;
        Ad(String key) {
            this.key = key;
        }
    }

    public static class Web {
        public final String url;
        Web(String url) {
            this.url = url;
        }
    }
    
    public static class UGCPage extends Page {
        /**
         * Optional "info" text of a UGC page; parseUIPages passes null when the JSON has none.
         */
        public String info;

        public UGCPage(String info, String menuTitle, String title, String iconName, List<Ad> ad_list) {
            super(SybeMexApplication.TabType.STD_UGC, menuTitle, title, iconName, ad_list);
            this.info = info;
        }
    }
    
    public static class RSSArticlePage extends Page  {

        /**
         * Looked up in feed_map by the page's "rss" id, so it is null when that id is not defined
         * in the data section.
         */
        public final Feed feed;

        public RSSArticlePage(Feed feed, String menuTitle, String title, String iconName, List<Ad> ad_list) {
            super(SybeMexApplication.TabType.STD_RSS_ARTICLE, menuTitle, title, iconName, ad_list);
            this.feed = feed;
        }

    }

    /**
     * Page of type STD_TILES whose content is the tiles list, kept in JSON order; disableMaps and
     * linkTabletCategories both walk and change these tiles in place.
     */
    public static class HomePage extends Page {

        // include ads and rss feeds

        public static class Tile {
            /**
             * parseHomePageTiles matches these names exactly after turning '-' into '_' and
             * upper-casing the JSON "type", so renaming a constant silently drops tiles whose type
             * string no longer matches.
             */
            public static enum Type {
                STD_ALERTS,
                STD_RSS,
                STD_TWITTER,
                STD_MAP,
                STD_WEB,
                STD_EXTWEB,
                STD_MEDIA,
                STD_UGC,
                STD_FORECAST,
                STD_ADS,
                STD_RSS_ARTICLE
            }
            
            /**
             * Tile footprint read from a tile's optional size property; getSizeString converts it
             * to the lower-case string form.
             */
            public static enum TileSize {
                QUARTER,
                HALF,
                FULL
            }
            
            public final Type type;
            public final TileSize size;
            /**
             * Starts at 0 and is not set anywhere in this class.
             */
            public int columnIndex = 0;
            /**
             * Fixes the size at HALF; only AdTile uses this constructor, so ad tiles carry their
             * real size in adSize instead of size.
             */
            Tile(Type type) {
                this.type = type;
                this.size = TileSize.HALF;
            }
            Tile(Type type, TileSize size) {
                this.type = type;
                this.size = size;
            }
            
            /**
             * Maps the size to its string, treating null like HALF; for example QUARTER gives
             * "quarter", and a tile built with a null size gives "half".
             */
            public String getSizeString() {
                String s = "half";
                if(size == null) return s;
                
                if(size == TileSize.QUARTER) {
                    s = "quarter";
                } else if(size == TileSize.FULL) {
                    s = "full";
                }
                
                return s;
            }
        }
        
        public static class MapTile extends Tile {
            public final String label;
            public MapTile(String label, TileSize size) {
                super(Type.STD_MAP, size);
                this.label = label;
            }
        }
        
        public static class UGCTile extends Tile {
            public Bitmap bitmap;
            public final String image;
            public final String landscape_image;
            /**
             * Leaves landscape_image null; parseHomePageTiles always uses the three-argument form.
             */
            public UGCTile(String image, TileSize size) {
                this(image, null, size);
            }
            public UGCTile(String image, String landscape_image, TileSize size) {
                super(Type.STD_UGC, size);
                this.image = image;
                this.landscape_image = landscape_image;
            }
        }

        public static class TwitterTile extends Tile {
            /**
             * May be null when the tile's "twitter" id is not in twitter_map; the tile is still
             * added.
             */
            public final Twitter twitter;
            public final String title;
            public final String text;
            public final String image;
            public final String landscape_image;

            TwitterTile(Twitter twitter, String title, String text, TileSize size, String image, String landscape_image) {
                super(Type.STD_TWITTER, size);
                this.twitter = twitter;
                this.title = title;
                this.text = text;
                this.image = image;
                this.landscape_image = landscape_image;
            }

        }

        public static class FeedTile extends Tile {
            public Bitmap bitmap;
            public final Feed feed;
            public final String label;
            public final String placeholder_icon;
            public int page_index;
            /**
             * page_index stays -1 until linkTabletCategories finds a categories page listing the
             * same Feed object.
             */
            FeedTile(Feed feed, String label, String placeholder_icon, TileSize size) {
                super(Type.STD_RSS, size);
                this.feed = feed;
                this.label = label;
                this.placeholder_icon = placeholder_icon;
                this.page_index = -1;
                // Each tile built on a feed adds one to that shared Feed's _id, and so does each
                // CategoriesFeed. initDatabase later sets every _id back to 0 and assigns a
                // database id, so these counts do not survive a completed load. A null feed
                // (unknown "rss" id) throws here, which ends loadUIConfig in its fallback pages.
                this.feed._id += 1;
            }
        }

        public static class ArticleFeedTile extends Tile {
            public final Feed feed;
            public final String label;
            public final String placeholder_icon;
            public int page_index;
            /**
             * Same shape as FeedTile but typed STD_RSS_ARTICLE; linkTabletCategories only looks at
             * STD_RSS tiles, so page_index here stays -1.
             */
            ArticleFeedTile(Feed feed, String label, String placeholder_icon, TileSize size) {
                super(Type.STD_RSS_ARTICLE, size);
                this.feed = feed;
                this.label = label;
                this.placeholder_icon = placeholder_icon;
                this.page_index = -1;
                // Bumps the shared Feed's _id like FeedTile does, with the same exception on a
                // null feed.
                this.feed._id += 1;
            }
        }
        
        public static class MediaTile extends Tile {
            public final Media media;
            public MediaTile(Media media, TileSize size) {
                super(Type.STD_MEDIA, size);
                this.media = media;
            }
        }
        
        public static class AlertsTile extends Tile {
            public Bitmap bitmap;
            public final String image;
            public final String label;
            public final String landscape_image;
            /**
             * Passes a null landscape image; parseHomePageTiles uses the four-argument form with a
             * resolved landscape resource.
             */
            public AlertsTile(String image, String label, TileSize size) {
                this(image, null, label, size);
            }
            public AlertsTile(String image, String landscape_image, String label, TileSize size) {
                super(Type.STD_ALERTS, size);
                this.image = image;
                this.label = label;
                this.landscape_image = landscape_image;
            }
        }
        
        public static class ForecastTile extends Tile {
            public final String label;
            ForecastTile(String label, TileSize size) {
                super(Type.STD_FORECAST, size);
                this.label = label;
            }
        }
        
        /**
         * Shared by STD_WEB and STD_EXTWEB tiles; the type passed in is kept as given, and www is
         * never null because parseHomePageTiles only builds one when the "www" id resolves.
         */
        public static class WebViewTile extends Tile {
            public Bitmap bitmap;
            public final String label;
            public final String image;
            public final String landscape_image;
            public final Web www;
            public WebViewTile(Type type, String label, String image, Web www, TileSize size) {
                this(type, label, image, null, www, size);
            }
            public WebViewTile(Type type, String label, String image, String landscape_image, Web www,  TileSize size) {
                super(type, size);
                this.label = label;
                this.image = image;
                this.landscape_image = landscape_image;
                this.www = www;
            }
        }

        public static class AdTile extends Tile {
            /**
             * Size set used only for ad tiles, read from the tile's "size" property by a required
             * lookup, separate from TileSize.
             */
            public static enum AdTileSize {
                STANDARD,
                DOUBLE,
                FULL
            }
            public final Ad ad;
            public final AdTileSize adSize;
            /**
             * Ad may be null when ad_map is empty, and may be a different ad than the one named
             * when the named id is missing; see the STD_ADS case in parseHomePageTiles.
             */
            AdTile(AdTileSize adSize, Ad ad) {
                super(Type.STD_ADS);
                this.ad = ad;
                this.adSize = adSize;

            }
        }

        // objects included in tiles
        public final List<Tile> tiles;

        /**
         * Stores the tiles list as given; disableMaps later removes map tiles from this same list.
         */
        HomePage(String menuTitle, String title, String iconName, List<Ad> ad_list, List<Tile> tiles) {
            super(SybeMexApplication.TabType.STD_TILES, menuTitle, title, iconName, ad_list);
            this.tiles = tiles;
        }
    }

    public static class CategoriesPage extends Page {

        /**
         * One feed row of a categories page, pairing a Feed from feed_map with its label and
         * optional icon.
         */
        public static class CategoriesFeed {
            public final Feed feed;
            public final String category;
            /** Icon associated with the feed. */
            public final String icon;
            /** Placeholder image associated with the feed. */
            public final String placeholder_icon;
            CategoriesFeed(Feed feed, String category, String icon, String placeholder_icon) {
                this.feed = feed;
                this.category = category;
                this.icon = icon;
                this.placeholder_icon = placeholder_icon;
                // Bumps the shared Feed's _id like the home-page feed tiles; a null feed from an
                // unknown "rss" id throws here and sends loadUIConfig to its fallback.
                this.feed._id += 1;
            }
        }

        // objects included in tablet view page
        public final List<CategoriesFeed> feed_list;

        /**
         * Always typed STD_RSS; getTabletCategoriesPages depends on this to cast every STD_RSS
         * page back to CategoriesPage.
         */
        CategoriesPage(String menuTitle, String title, String iconName, List<Ad> ad_list, List<CategoriesFeed> feed_list) {
            super(SybeMexApplication.TabType.STD_RSS, menuTitle, title, iconName, ad_list);
            this.feed_list = feed_list;
        }

        /**
         * Compares by reference, which works because tiles and category rows for the same data id
         * share the one Feed object held in feed_map.
         */
        public boolean hasFeed(Feed feed) {
            for ( CategoriesFeed categories_feed : feed_list ) {
                if ( categories_feed.feed == feed ) {
                    return true;
                }
            }

            return false;
        }
        
        /**
         * Returns the first row whose feed has this database id, or null; ids are only meaningful
         * after initDatabase has run.
         */
        public CategoriesFeed getFeed(long id) {
            for ( CategoriesFeed categories_feed : feed_list ) {
                if ( categories_feed.feed._id == id ) {
                    return categories_feed;
                }
            }
            
            return null;
        }
        
    }

    public static class TwitterPage extends Page {

        /**
         * Null for map pages that name no "twitter" id, and for any id missing from twitter_map.
         */
        public final Twitter twitter;

        /**
         * parseUIPages passes STD_TWITTER or STD_MAP here, so map pages are TwitterPage instances
         * too.
         */
        public TwitterPage(SybeMexApplication.TabType type, Twitter twitter, String menuTitle, String title, String iconName, List<Ad> ad_list) {
            super(type, menuTitle, title, iconName, ad_list);
            this.twitter = twitter;
        }
    }

    public static class MediaPage extends Page {

        public final Media media;

        public MediaPage(Media media, String menuTitle, String title, String iconName, List<Ad> ad_list) {
            super(SybeMexApplication.TabType.STD_MEDIA, menuTitle, title, iconName, ad_list);
            this.media = media;
        }
    }

    public static class WebPage extends Page {

        public final Web www;

        public WebPage(SybeMexApplication.TabType type, Web www, String menuTitle, String title, String iconName, List<Ad> ad_list) {
            super(type, menuTitle, title, iconName, ad_list);
            this.www = www;
        }

        @Override
        public void getBundle(Bundle bundle) {
            super.getBundle(bundle);
            bundle.putString("url", www.url);
        }
    }

    /**
     * Base navigation entry; it is also used directly for forecast, alerts and unknown page types
     * and for the fallback pages in loadUIConfig.
     */
    public static class Page implements Util.NavTab {

        // include ads
        public final SybeMexApplication.TabType type;
        public final String menutitle;
        public final String title;
        public final String iconName;
        public final List<Ad> ad_list;
        
        public Page(SybeMexApplication.TabType type, String menutitle, String title, String iconName, List<Ad> ad_list) {
            this.type = type;
            this.menutitle = menutitle;
            this.title = title;
            this.iconName = iconName;
            this.ad_list = ad_list;
        }

        @Override
        public void getBundle(Bundle bundle) {
            
            // Numbering follows list position, and null entries (unknown ad ids from parsePageAds)
            // are skipped without closing the gap: for [a, null, c] the bundle gets adUnit1 and
            // adUnit3 only.
            for ( int i = 0; i < ad_list.size(); i++ ) {
                if ( ad_list.get( i ) != null ) {
                    bundle.putString( String.format("adUnit%d", i + 1), ad_list.get(i).key);
                }
            }
        }
        
        @Override
        public String getIconName() { return iconName; }
        
        @Override
        public String getTitle() { return title; }

        @Override
        public String getMenuTitle() { return menutitle; }

        @Override
        public SybeMexApplication.TabType getType() { return type; }
    }

    // -------------------------------------------------------------
    // Feeds

    public static class Twitter {
        public final String id;
        public final String title;
        public final String url;
        public final String dwi;
        /**
         * Colour from the optional "backcolor" property; parseDataTwitter defaults it to
         * Color.WHITE.
         */
        public final int backcolor;

        Twitter(String id, String title, String url, String dwi, int backcolor) {
            this.id = id;
            this.title = title;
            this.url = url;
            this.dwi = dwi;
            this.backcolor = backcolor;
        }

        public String formatContent() {
            // Uses a width of 700 and a height of 500.
            return formatContent(700, 500);
        }

        public String formatContent(int width, int height) {

            // Locale.US keeps the %d width and height in ASCII digits whatever the device locale;
            // the arguments fill, in order, the href, width, height, widget id and link text.
            return String.format(Locale.US,
                    "<body style=\"margin:0px; padding:0px\">" +
                    "<a id=\"baron-twitter-timeline\" class=\"twitter-timeline\" href=\"%s\" width=\"%d\" height=\"%d\" data-widget-id=\"%s\">%s</a>" +
                    "<script>" +
                    "!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0]," +
                    "p=/^http:/.test(d.location)?'http':'https';if(!d.getElementById(id)){js=d.createElement(s);js.id=id;" +
                    "js.src=p+\"://platform.twitter.com/widgets.js\";fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");" +
                    "</script>" +
                    "</body>",
                    url, width, height, dwi, title);
        }
    }

    public static class Feed {

        public final String url;
        public final String item_display;
        /**
         * Set to 0 on creation, bumped by each tile or category row that uses the feed, then reset
         * and replaced by the provider's row id in initDatabase.
         */
        public long _id; // database ID
        Feed(String url, String item_display) {
            this.url = url;
            this.item_display = item_display;
            this._id = 0;
        }
    }

    // -------------------------------------------------------------
    // Public Methods

    public void init(Context context)
    {
        // Only logs; the configuration itself is read by loadUIConfig.
        Log.d("SybeMexConfig", "Initialize Configuration");
    }
    
    public void addUIDownloadListener(UIDownloadListener uiDownloadListener) {
        // ArrayList allows duplicates, so a listener added twice is called twice; remove drops
        // only the first occurrence.
        uiDownloadListeners.add(uiDownloadListener);
    }

    public void removeUIDownloadListener(UIDownloadListener uiDownloadListener) {
        uiDownloadListeners.remove(uiDownloadListener);
    }
    
    public void addProductDownloadListener(ProductDownloadListener productDownloadListener) {
        productDownloadListeners.add(productDownloadListener);
    }

    public void removeProductDownloadListener(ProductDownloadListener productDownloadListener) {
        productDownloadListeners.remove(productDownloadListener);
    }
    
    // -------------------------------------------------------------

    final void loadUIConfig(Context context) {

        // Declared outside the try so the finally block can close whichever stream was opened.
        InputStream stream = null;

        try
        {
            // A download writes to ui.zip.tmp; promoting it here means a layout fetched by the
            // previous download takes effect on the next load.
            File tempFile = context.getFileStreamPath("ui.zip.tmp");
            File file = context.getFileStreamPath("ui.zip");

            // Copy the temp file to make it current since it was successfully retrieved from the service
            if ((tempFile != null) && tempFile.exists()) {
                // Delete the older version of the file
                file.delete();
                // Set the temp file as the current version
                tempFile.renameTo(file);

                // Deletes the temporary name again in case renameTo returned false and left it in
                // place.
                context.getFileStreamPath("ui.zip.tmp").delete();
            }
            try
            {
                File uiConfigFile = context.getFileStreamPath("ui.zip");

                boolean fileExists = uiConfigFile.exists();
                boolean tempFileExists = context.getFileStreamPath("ui.zip.tmp").exists();
                // If opening fails, for example when ui.zip does not exist, the IOException is
                // only logged and the static archive keeps whatever an earlier call opened,
                // possibly null.
                archiveZipFile = new ZipFile(uiConfigFile);
            }
            catch (IOException e)
            {
                Log.e("SybeMexConfig", "...");
            }

            // Archive zip file has been copied so begin reading from it
            if (archiveZipFile != null) {
                // If the archive lacks "ui.json" the entry is null, the read below fails, and the
                // catch-all installs the default pages.
                ZipEntry uiEntry = archiveZipFile.getEntry("ui.json");
                stream = archiveZipFile.getInputStream(uiEntry);
            }
            else {
                // Bundled default layout, used only when no archive has ever been opened.
                stream = context.getResources().getAssets().open("ui2.json");
            }
            // The JSON is decoded as UTF-8 regardless of the platform default charset.
            InputStreamReader input_reader = new InputStreamReader(stream, "UTF-8");
            JsonParser parser = new JsonParser();

            JsonElement jsonElement = parser.parse(input_reader);
            if ( jsonElement.isJsonObject() ) {

                // parse data section
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // Parsed before the pages because page and tile parsing resolve ids against
                // feed_map, ad_map, twitter_map, media_map and www_map.
                JsonObject dataObj = jsonObject.getAsJsonObject("data");
                if ( dataObj != null ) {
                    parseData(context, dataObj);
                }

                // parse subsequent sections
                if ( context.getResources().getBoolean(R.bool.tablet_mode) ) {
                    // Tablet and phone builds read separate sections of the same document,
                    // selected by the tablet_mode resource; a missing section leaves pages as
                    // before.
                    JsonObject tabletObj = jsonElement.getAsJsonObject().getAsJsonObject("tablet");
                    if ( tabletObj != null ) {
                        parseTabletUI(context, tabletObj);
                    }
                }
                else {
                    JsonObject phoneObj = jsonElement.getAsJsonObject().getAsJsonObject("phone");
                    if ( phoneObj != null ) {
                        parsePhoneUI(context, phoneObj);
                    }
                }
            }

            // Must follow page parsing, since it needs both the categories pages and the home
            // tiles in pages.
            linkTabletCategories();

            // Runs last so every feed referenced by the new layout is in feed_map when ids are
            // assigned.
            initDatabase(context);
        }
        catch ( Exception e ) {
            // catch all exceptions and reinitialize with default pages
            Log.e("SybeMexConfig", String.format("%s", e.getMessage()));
            // Any failure above lands here; only pages and feed_map are cleared, so ad, media,
            // Twitter and web entries from this or earlier loads stay.
            pages.clear();
            feed_map.clear();

            List<Ad> ad_list = new ArrayList<Ad>();
            // Only phone builds get default pages; on a tablet a failed load leaves pages empty.
            if ( ! context.getResources().getBoolean(R.bool.tablet_mode) ) {
                pages.add(new Page(SybeMexApplication.TabType.STD_FORECAST, "Forecast", "Forecast", "drawer_forecast", ad_list));
                pages.add(new Page(SybeMexApplication.TabType.STD_MAP, "Map", "Map", "drawer_map", ad_list));
                if (isSdkVersionSupported()) {
                    pages.add(new Page(SybeMexApplication.TabType.STD_ALERTS, "Alerts", "Alerts", "drawer_alerts", ad_list));
                }
            }
        } finally {
            // Closes only the zip entry or asset stream; the static ZipFile stays open for later
            // image lookups.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean hasFeeds()
    {
        // True once the data section has defined at least one feed and no later failure has
        // cleared the map.
        return !feed_map.isEmpty();
    }

    public Feed getFeed(long id)
    {
        // Linear scan over the map's values; returns the first feed with this database id, or
        // null.
        for (Feed f : feed_map.values()) {
            if (f._id == id)
                return f;
        }

        return null;
    }

    public Page getPageByType(SybeMexApplication.TabType type) {
        // Returns the first page of that type in menu order, or null.
        for (Page page : pages) {
            if (page.type == type) {
                return page;
            }
        }
        return null;
    }

    /** Returns a page or null if the page does not exist. */
    public Page getPage(int pageId)
    {
        Logger.iLog("LandingPage", "SybeMexConfig. Pages count = " + pages.size());
        // Only the upper bound is checked; a negative pageId makes pages.get throw.
        if (pageId >= pages.size())
            return null;

        return pages.get(pageId);
    }

    /** Returns a page ID for a page, or -1 if the page does not exist. */
    public int getPageId(Page page) {
        // Page does not override equals, so this finds the exact instance; a page from an earlier
        // load is not found after a reload replaces the list.
        return pages.lastIndexOf(page);
    }

    public void disableMaps()
    {
        // Iterates from the end so removing an entry does not shift the indices still to be
        // visited.
        for (int i = pages.size() - 1; i >= 0; i--)
        {
            if (pages.get(i).type == SybeMexApplication.TabType.STD_MAP) {
                pages.remove(i);
            }
            else if (pages.get(i).type == SybeMexApplication.TabType.STD_TILES) {
                // Safe for pages built by parseUIPages, which creates HomePage objects for every
                // STD_TILES page.
                HomePage homePage = (HomePage) pages.get(i);
                // Also backwards for the same reason; only map tiles are removed, the home page
                // itself stays.
                for (int j = homePage.tiles.size()  - 1; j >= 0; j--) {
                    if (homePage.tiles.get(j).type == HomePage.Tile.Type.STD_MAP) {
                        homePage.tiles.remove(j);
                    }
                }
            }
        }
    }

    /**
     * Final and refilled in place by parseUIPages and the fallback, so anyone holding this list
     * sees each reload.
     */
    final public List<Page> pages = new ArrayList<Page>();
    /**
     * Keyed by the data section's "id"; feed_map is cleared before each rss section is parsed,
     * while the other maps only gain or replace entries.
     */
    public Map<String, Feed> feed_map = new HashMap<String, Feed>();
    public Map<String, Ad> ad_map = new HashMap<String, Ad>();
    public Map<String, Media> media_map = new HashMap<String, Media>();
    public Map<String, Twitter> twitter_map = new HashMap<String, Twitter>();
    public Map<String, Web> www_map = new HashMap<String, Web>();

    /**
     * Static, so every instance and the static image helpers share the archive most recently
     * opened by loadUIConfig.
     */
    private static ZipFile archiveZipFile;

    private static boolean isSdkVersionSupported() {
        // Alerts pages are only created when this is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    // Get the UI file to the device
    final void downloadUIConfig(final Context context) {

        try {
            // Counted before the attempt, so the check below allows at most three tries in total.
            uiDownloadAttempts++;
            
            String url = context.getString(R.string.uiUpdateUrl);

            if ((url != null) && (url.length() > 0)) {
                // Does nothing when the uiUpdateUrl string is empty; the fetched file lands in
                // ui.zip.tmp for the next loadUIConfig.
                Util.fetchRemoteUIConfigFile(context, url, "ui.zip.tmp", "ui.zip.tmp");
            }
        }
        catch (Exception ex) {
            Log.e("SybeMexConfig", "Error downloading UI", ex);

            // Retries by recursion on the same thread, with no delay between attempts.
            if (uiDownloadAttempts < 3) {
                downloadUIConfig(context);
            }
        }
    }

    final void downloadProductConfig(final Context context) {
        try {
            productDownloadAttempts++;

            String baseUrl = context.getResources().getString(R.string.updateUrl);
            // Appends "/productConfig.json" directly, so the configured base address is expected
            // without a trailing slash.
            String fullUrl = baseUrl + "/productConfig.json";

            Util.fetchRemoteProductConfigFile(context, fullUrl, "productConfig.json", "ProductConfig");
        }
        catch (Exception ex) {
            Log.e("SybeMexConfig", "Error downloading UI", ex);

            if (productDownloadAttempts < 3) {
                downloadProductConfig(context);
            }
        }
    }

    public static InputStream inputStreamForArchivedFile(String uuid, Context context) {

        // Null before any archive has been opened.
        if (archiveZipFile == null) {
            return null;
        }

        // Looks the name up as a full path inside the archive; null when no entry has that exact
        // name.
        ZipEntry imageEntry = archiveZipFile.getEntry(uuid);
        if (imageEntry == null) {
            return null;
        }

        InputStream is = null;

        try {
            is = archiveZipFile.getInputStream(imageEntry);
        } catch (IOException e) {
            // A read failure is printed and null is returned, the same as a missing entry.
            e.printStackTrace();
        }

        return is;

    }

    /**
     * Returns either a path inside the opened archive, for callers to read with the archive, or an
     * android.resource URI for a drawable bundled with the app.
     */
    public static String imagePathForFilename(String uuid, Context context) {

        if (context == null)
            return null;

        if (archiveZipFile == null) {
            // getIdentifier returns 0 when no drawable of that name exists, giving a URI ending in
            // "/0".
            int resId = context.getResources().getIdentifier(uuid, "drawable", context.getPackageName());
            return "android.resource://" + context.getPackageName() + "/" + resId;
        }

        // The order matters: displayId indexes this array and the search walks forward from the
        // density's entry and wraps after the last one.
        String[] bundleDirectories = { "", "-hdpi", "-large", "-ldpi", "-mdpi", "-sw600dp", "-xhdpi", "-xxhdpi" };

        //    Use the default directory if the density is not one we know
        int displayId = 0;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        // Density picks the starting directory: low starts at the plain directory, medium at
        // "-mdpi", high at "-hdpi", extra-high at "-xhdpi"; any other density starts at the plain
        // directory.
        if (density == DisplayMetrics.DENSITY_LOW)
            displayId = 0;
        else if (density == DisplayMetrics.DENSITY_MEDIUM)
            displayId = 4;
        else if (density == DisplayMetrics.DENSITY_HIGH)
            displayId = 1;
        else if (density == DisplayMetrics.DENSITY_XHIGH)
            displayId = 6;

	    // Try the defined drawable directories until we find an image to use
        InputStream is = null;
        String path = null;

        int count = 0;

        // Tries up to eight directories: for a high-density screen and uuid "logo" it starts with
        // "-hdpi", then "-large", "-ldpi", through "-xxhdpi", then wraps to the plain directory.
        while (is == null) {
            if (displayId >= 8) {
                displayId = 0;
            }

            // A uuid without a dot gets ".png" appended below, so "logo" becomes
            // "Android/drawable-hdpi/logo.png".
            path = "Android/drawable" + bundleDirectories[displayId] + "/" + uuid;

            // Add an extension if needed
            if (TextUtils.indexOf(uuid, '.') == -1)
                path += ".png";

            // The new entry carries only a name; the archive resolves it by that name and gives no
            // stream when nothing matches.
            ZipEntry imageEntry = new ZipEntry(path);

            try {
                is = archiveZipFile.getInputStream(imageEntry);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (is != null) {
                break;
            }
            else {
                count += 1;
                // After all eight directories miss, it falls back to the bundled drawable URI, as
                // when no archive is open.
                if (count >= 8) {
                    int resId = context.getResources().getIdentifier(uuid, "drawable", context.getPackageName());
                    return "android.resource://" + context.getPackageName() + "/" + resId;
                }
            }
            displayId += 1;
        }

        // path is always set by the time the loop breaks, so this returns the archive path.
        if (path == null)
            return null;
        else
            return path;
    }

    public String getExternalUserInterfaceConfigPath() {
        // Only builds the path from the application's files directory; it does not check that the
        // file exists.
        return SybeMexApplication.getInstance().getFilesDir() + "/data/ui_data/ui.json";
    }

    public void refreshProductConfig(final Context context) {
        // Get the last time it was updated and compare it to an hour
        // If it was within the last hour, then call the product download listeners

        long lastUpdate = 0;
        // Zero when the preference has never been written, which forces a check.
        lastUpdate = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("ProductConfig.LastUpdate", 0);

        boolean productConfigExists = context.getFileStreamPath("productConfig.json").exists();

        // Checks only when an update URL is configured and either no time is recorded, more than
        // an hour (3,600,000 ms) has passed, or the local file is missing; for example, a fetch 30
        // minutes ago with the file present skips the download.
        if ((hasProductConfigUpdateUrl(context) && (lastUpdate == 0 || System.currentTimeMillis() - lastUpdate > (1000 * 60  * 60))) || (hasProductConfigUpdateUrl(context) && !productConfigExists)) {
            Log.d("SybeMexConfig", "Checking for product config update");

            // Put this on a background thread to request product config update
            new AsyncTask()
            {
                @Override
                protected Object doInBackground(Object[] params)
                {
                    // The outer context is passed through execute as the single task parameter.
                    Context context = (Context)params[0];
                    // The download runs synchronously on the worker thread, and the listeners are
                    // called afterwards even when every attempt failed.
                    downloadProductConfig(context);
                    for(int i = 0; i < productDownloadListeners.size(); i++)
                        productDownloadListeners.get(i).productsDownloaded();

                    return null;
                }
            }.execute(new Context[]{context});
        }
        else {
            Log.d("SybeMexConfig", "Skip check for product config updates");
            // The listeners are still called so callers can continue with the product config
            // already on the device.
            for(int i = 0; i < productDownloadListeners.size(); i++)
                productDownloadListeners.get(i).productsDownloaded();
        }
    }

    public void refreshDynamicUI(final Context context) {

        // Ignores calls while a refresh is in progress; see refreshingUI for when it is cleared.
        if (refreshingUI)
            return;

        // Set before the synchronous load so a listener that calls back in during that load is
        // also ignored.
        refreshingUI = true;

        // Loads the local config synchronously first, so pages exist before the network call. The
        // background thread then downloads, and the main thread loads again.
        loadUIConfig(context);

        // Put this on a background thread to request ui update
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    downloadUIConfig(context);
                    // The main thread reads the pages and the feed maps, so the second load runs
                    // there, and uiDownloaded is called there after it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs again on the main thread, so the ui.zip.tmp just downloaded is
                            // promoted and parsed there.
                            loadUIConfig(context);
                            // Listeners run after the reload, so they see the new pages.
                            for(int i = 0; i < uiDownloadListeners.size(); i++)
                                uiDownloadListeners.get(i).uiDownloaded();
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // Cleared once the download returned or threw, independent of when the posted
                    // reload runs.
                    refreshingUI = false;
                }
            }
        }).start();
    }
    
    public long getFeedID(String url) {
        // Searches only the categories pages, not feed_map or home tiles, so a feed used only by a
        // tile gives -1.
        List<CategoriesPage> categoriesPages = getTabletCategoriesPages();
        
        for (int i = 0; i < categoriesPages.size(); i++) {
            List<CategoriesPage.CategoriesFeed> feeds = categoriesPages.get(i).feed_list;
            for (int k = 0; k < feeds.size(); k++) {
                CategoriesPage.CategoriesFeed f = feeds.get(k);
                // Matches on exact url and returns the first hit in page order.
                if (f.feed.url.equals(url)) {
                    return f.feed._id;
                }
            }
        }
        
        return -1;
    }
    
    public static Page getPage(Fragment fragment) {
        // getInt yields 0 when the argument is absent, so a fragment without "page_id" gets the
        // first page.
        int page_id = fragment.getArguments().getInt( "page_id" );
        return SybeMexApplication.getInstance().config.getPage(page_id);
    }

    public static Page getPage(DialogFragment fragment) {
        int page_id = fragment.getArguments().getInt( "page_id" );
        return SybeMexApplication.getInstance().config.getPage(page_id);
    }
                
    // -------------------------------------------------------------
    // Protected Methods

    protected List<HomePage.Tile> parseHomePageTiles(Context context, JsonArray tiles) {

        // Called by parseUIPages for each STD_TILES page; uses the maps already filled by
        // parseData.
        Log.d("SybeMexConfig", "Parsing HomePage Tiles");

        List<HomePage.Tile> homePageTiles = new ArrayList<HomePage.Tile>();

        // A page without a "tiles" array gets an empty tile list rather than null.
        if (tiles != null) {
            for (JsonElement element : tiles) {

                JsonObject tile = element.getAsJsonObject();

                if ( (tile != null) && tile.has("type") ) {
                    // Normalises the type string, for example "std-rss-article" becomes
                    // "STD_RSS_ARTICLE" before the enum lookup.
                    String tileType = tile.get("type").getAsString().replace('-', '_');
                    tileType = tileType.toUpperCase(Locale.US);

                    try {
                        // An unknown name throws IllegalArgumentException, which the catch below
                        // logs so only that tile is skipped.
                        HomePage.Tile.Type type = HomePage.Tile.Type.valueOf(tileType);
                        switch (type) {
                            case STD_ALERTS: {
                                String image = Util.Json.get_optional_icon_resource(context, tile, "image", "background_default");
                                String landscape = Util.Json.get_optional_landscape_icon_resource(context, tile, "image", "landscape_background_default");
                                String label = Util.Json.get_optional_string(tile, "label", "Safety Net Alerts");
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                homePageTiles.add(new HomePage.AlertsTile(image, landscape, label, size));
                                break;
                            }
                            case STD_FORECAST: {
                                String label = Util.Json.get_optional_string(tile, "label", "Local Conditions and Forecast");
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                homePageTiles.add(new HomePage.ForecastTile(label, size));
                                break;
                            }
                            case STD_ADS: {
                                String adKey = Util.Json.get_required_string(tile, "ads");
                                // A missing key falls back to whichever ad the HashMap yields
                                // first, which has no defined order; after parseDataAds the map
                                // always holds at least the "none" placeholder.
                                Ad ad = ad_map.get(adKey);
                                if (ad == null) {
                                    if (ad_map.size() > 0) {
                                        for (Ad first : ad_map.values()) {
                                            ad = first;
                                            break;
                                        }
                                    }
                                }
                                HomePage.AdTile.AdTileSize size = Util.Json.get_required_ad_size(tile, "size");
                                homePageTiles.add(new HomePage.AdTile(size, ad));
                                break;
                            }
                            case STD_UGC: {
                                String image = Util.Json.get_optional_icon_resource(context, tile, "image", "background_default");
                                String landscape = Util.Json.get_optional_landscape_string(tile, "image", "landscape_background_default");
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                homePageTiles.add(new HomePage.UGCTile(image, landscape, size));
                                break;
                            }
                            case STD_RSS: {
                                String rss = Util.Json.get_required_string(tile, "rss");
                                // May be null for an unknown "rss" id, which makes the FeedTile
                                // constructor throw and ends the whole load in its fallback.
                                Feed feed = feed_map.get(rss);
                                String label = Util.Json.get_required_string(tile, "label");
                                String placeholder_icon = Util.Json.get_optional_icon_resource(context, tile, "image", "categories_news");
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                homePageTiles.add(new HomePage.FeedTile(feed, label, placeholder_icon, size));
                                break;
                            }
                            case STD_RSS_ARTICLE: {
                                String rss = Util.Json.get_required_string(tile, "rss");
                                Feed feed = feed_map.get(rss);
                                String label = Util.Json.get_required_string(tile, "label");
                                // No default placeholder here, unlike STD_RSS tiles, which default
                                // to "categories_news".
                                String placeholder_icon = Util.Json.get_optional_icon_resource(context, tile, "image", null);
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                homePageTiles.add(new HomePage.ArticleFeedTile(feed, label, placeholder_icon, size));
                                break;
                            }
                            case STD_TWITTER: {
                                String twitter = Util.Json.get_required_string(tile, "twitter");
                                // An unknown "twitter" id still produces a tile, with a null
                                // twitter.
                                Twitter twitter_item = twitter_map.get(twitter);
                                String title = Util.Json.get_required_string(tile, "label");
                                String text = Util.Json.get_required_string(tile, "text");
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                String image = Util.Json.get_optional_icon_resource(context, tile, "image", null);
                                String landscape = Util.Json.get_optional_landscape_icon_resource(context, tile, "image", null );
                                homePageTiles.add(new HomePage.TwitterTile(twitter_item, title, text, size, image, landscape));
                                break;
                            }
                            case STD_EXTWEB:
                            case STD_WEB: {
                                String www = Util.Json.get_required_string(tile, "www");
                                Web web = www_map.get(www);
                                // Web tiles with an unknown "www" id are dropped rather than added
                                // with a null link.
                                if (web != null) {
                                    String label = Util.Json.get_optional_string(tile, "label", null);
                                    // Image and landscape image are required lookups here, while
                                    // other tile types make them optional.
                                    String image = Util.Json.get_required_icon_resource(context, tile, "image");
                                    String landscape = Util.Json.get_required_landscape_icon_resource(context, tile, "image");
                                    HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                    homePageTiles.add(new HomePage.WebViewTile(type, label, image, landscape, web, size));
                                }
                                break;
                            }
                            case STD_MAP: {
                                String label = Util.Json.get_optional_string(tile, "label", "Weather Map");
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                homePageTiles.add(new HomePage.MapTile(label, size));
                                break;
                            }
                            case STD_MEDIA: {
                                // An unknown "media" id still produces a tile, with a null media.
                                String media = Util.Json.get_required_string(tile, "media");
                                Media media_item = media_map.get(media);
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                homePageTiles.add(new HomePage.MediaTile(media_item, size));
                                break;
                            }
                            default: {
                                HomePage.Tile.TileSize size = Util.Json.get_optional_size(tile);
                                homePageTiles.add(new HomePage.Tile(type, size));
                                break;
                            }
                        }
                    } catch (IllegalArgumentException ex) {
                        // Only type names not in the enum are expected here; the rest of the tiles
                        // keep parsing.
                        Log.d("SybeMexConfig", "Ignoring unknown tile " + tileType + ": " + ex.getMessage());
                    }
                }
            }
        }
        return homePageTiles;
    }

    protected List<Feed> parseRSSIds(JsonArray rss_keys_array)
    {
        // Keeps list positions for ids that are not defined, adding null for each.
        List<Feed> feeds = new ArrayList<Feed>();
        for ( JsonElement element : rss_keys_array ) {
            String rss_key = element.getAsString();
            feeds.add(feed_map.get(rss_key));
        }

        return feeds;
    }
    
    protected void parseDataRSS(Context context, JsonArray jsonData) {
        // Cleared first so feeds removed from a new layout disappear; page parsing afterwards only
        // sees this section's feeds.
        feed_map.clear();
        for ( JsonElement elem : jsonData ) {
            if ( elem.isJsonObject() ) {
                JsonObject rssObj = elem.getAsJsonObject();
                String id = Util.Json.get_required_string(rssObj, "id");
                Feed feed = new Feed(Util.Json.get_required_string(rssObj, "url"),
                        Util.Json.get_optional_string(rssObj, "item_display", "description"));
                // A repeated id replaces the earlier feed, and "item_display" defaults to
                // "description".
                feed_map.put(id, feed);
            }
        }
    }
    
    protected List<CategoriesPage.CategoriesFeed> parseCategoriesRSS(Context context, JsonArray jsonData) {

        Log.d("SybeMexConfig", "Parsing CategoriesFeed");

        List<CategoriesPage.CategoriesFeed> rssFeeds = new ArrayList<CategoriesPage.CategoriesFeed>();
        for ( JsonElement elem : jsonData ) {
            if ( elem.isJsonObject() ) {
                JsonObject rssObj = elem.getAsJsonObject();
                // The referenced feed must exist in feed_map, since a null feed makes the
                // CategoriesFeed constructor throw.
                String rss = Util.Json.get_required_string(rssObj, "rss");
                String category = Util.Json.get_required_string(rssObj, "label");
                String icon = Util.Json.get_optional_icon_resource(context, rssObj, "icon", null);
                String placeholder_icon = Util.Json.get_optional_icon_resource(context, rssObj, "image", "categories_news");
                // Rows keep JSON order; the category name comes from the row's "label".
                rssFeeds.add(new CategoriesPage.CategoriesFeed(feed_map.get(rss), category, icon, placeholder_icon));
            }
        }
        return rssFeeds;
    }
    
    protected void parseDataTwitter(Context context, JsonArray jsonData) {
        for ( JsonElement elem : jsonData ) {
            if ( elem.isJsonObject() ) {
                JsonObject  twitterObj = elem.getAsJsonObject();
                // Ids are not cleared between loads, so a repeated id replaces the earlier entry
                // and removed ids remain.
                String id = Util.Json.get_required_string(twitterObj, "id");
                Twitter twitter = new Twitter(id,
                                        Util.Json.get_required_string(twitterObj, "title"),
                                        Util.Json.get_required_string(twitterObj, "url"),
                                        Util.Json.get_required_string(twitterObj, "data-widget-id"),
                                        Util.Json.get_optional_color(twitterObj, "backcolor", Color.WHITE));
                twitter_map.put(id, twitter);
            }
        }
    }

    protected void parseDataAds(Context context, JsonArray jsonData) {
        // After the listed ads, a "none" entry keyed and valued "none" is always added, so ad_map
        // is never empty after this runs.
        for ( JsonElement elem : jsonData ) {
            if ( elem.isJsonObject() ) {
                JsonObject adObj = elem.getAsJsonObject();
                String id = Util.Json.get_required_string(adObj, "id");
                Ad ad = new Ad(Util.Json.get_required_string(adObj, "key"));
                ad_map.put(id, ad);
            }
        }

        // put in a placeholder for no ad
        ad_map.put("none", new Ad("none"));
    }
    
    /**
     * Only web entries with both "id" and "url" are expected; non-object elements are skipped.
     */
    protected void parseDataWWW(Context context, JsonArray jsonData) {
        for ( JsonElement elem : jsonData ) {
            if ( elem.isJsonObject() ) {
                JsonObject wwwObj = elem.getAsJsonObject();
                String id = Util.Json.get_required_string(wwwObj, "id");
                Web web = new Web(Util.Json.get_required_string(wwwObj, "url"));
                www_map.put(id, web);
            }
        }
    }
    
    /**
     * Media entries keep whatever title and subtitle are given, null when absent.
     */
    protected void parseDataMedia(Context context, JsonArray jsonData) {
        for ( JsonElement elem : jsonData ) {
            if ( elem.isJsonObject() ) {
                JsonObject mediaObj = elem.getAsJsonObject();
                String id = Util.Json.get_required_string(mediaObj, "id");
                Media media = new Media(Util.Json.get_required_string(mediaObj, "url"),
                        Util.Json.get_optional_string(mediaObj, "title", null),
                        Util.Json.get_optional_string(mediaObj, "subtitle", null));
                media_map.put(id, media);
            }
        }
    }
    

    protected void parseData(Context context, JsonObject data) {
        // Each missing array leaves its map as it was; a present "rss" array replaces feed_map
        // entirely.
        JsonArray rss = data.getAsJsonArray("rss");
        if ( rss != null ) {
            parseDataRSS(context, rss);
        }

        JsonArray twitter = data.getAsJsonArray("twitter");
        if (twitter != null) {
            parseDataTwitter(context, twitter);
        }

        JsonArray ads = data.getAsJsonArray("ads");
        if (ads != null) {
            parseDataAds(context, ads);
        }

        JsonArray media = data.getAsJsonArray("media");
        if (media != null) {
            parseDataMedia(context, media);
        }

        JsonArray www = data.getAsJsonArray("www");
        if (www != null) {
            parseDataWWW(context, www);
        }
    }
    
    protected List<Ad> parsePageAds(Context context, JsonArray jsonData) {
        Log.d("SybeMexConfig", "Parsing Ads");
        List<Ad> ad_list = new ArrayList<Ad>();
        // A page without an "ads" array gets an empty list, so Page.getBundle always has a list to
        // loop over.
        if (jsonData != null) {
            for ( JsonElement elem : jsonData ) {
                if ( elem.isJsonPrimitive() ) {
                    String adId = elem.getAsString();
                    // Unknown ids add null, which Page.getBundle skips while keeping the
                    // numbering.
                    ad_list.add(ad_map.get(adId));
                }
            }
        }
        
        return ad_list;
    }
    
    protected void parseUIPages(Context context, JsonArray pages) {
        // Pages are collected in a new list and swapped in at the end, so a throw mid-way leaves
        // the previous pages untouched until loadUIConfig's fallback clears them.
        List<Page> new_pages = new ArrayList<Page>();
        Log.d("SybeMexConfig", "Parsing Pages");

        for ( JsonElement elem : pages )
        {
            JsonObject json_page = elem.getAsJsonObject();
            // Entries without a "type" are skipped silently.
            if ( (json_page == null) || ! json_page.has("type") ) {
                continue;
            }
            
            // Same normalisation as tile types, for example "std-tiles" becomes "STD_TILES".
            String page_type = json_page.get("type").getAsString().replace('-', '_');
            page_type = page_type.toUpperCase(Locale.US);
                
            try {
                SybeMexApplication.TabType type = SybeMexApplication.TabType.valueOf(page_type);
                String menu_title = Util.Json.get_required_string(json_page, "menu_title");
                // Title defaults to the menu title when absent.
                String title = Util.Json.get_optional_string(json_page, "title", menu_title);
                String icon_name = Util.Json.get_optional_string(json_page, "icon", null);
                
                switch (type) {
                case STD_RSS_ARTICLE: {
                    String rss = Util.Json.get_required_string(json_page, "rss");
                    Feed feed = feed_map.get(rss);
                    List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                    new_pages.add( new RSSArticlePage(feed, menu_title, title, icon_name, ad_list ) );
                    break;      
                }
                case STD_RSS: {
                    List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                    List<CategoriesPage.CategoriesFeed> feeds = parseCategoriesRSS(context, json_page.getAsJsonArray("rss"));
                    new_pages.add( new CategoriesPage( menu_title, title, icon_name, ad_list, feeds) );
                    break;
                }
                case STD_TILES: {
                    List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                    List<HomePage.Tile> tiles = parseHomePageTiles(context, json_page.getAsJsonArray("tiles"));
                    new_pages.add( new HomePage(menu_title, title, icon_name, ad_list, tiles) );
                    break;
                }
                case STD_ALERTS: {
                    // On platforms below the FROYO check the alerts page is left out entirely.
                    if (isSdkVersionSupported()) {
                        List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                        new_pages.add(new Page(type, menu_title, title, icon_name, ad_list));
                    }
                    break;
                }
                case STD_EXTWEB: 
                case STD_WEB: {
                    String www = Util.Json.get_required_string(json_page, "www");
                    Web web = www_map.get(www);
                    // Web pages with an unknown "www" id are dropped, as with web tiles.
                    if (web != null) {
                        List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                        new_pages.add( new WebPage( type, web, menu_title, title, icon_name, ad_list) );
                    }
                    break;
                }
                case STD_TWITTER:
                case STD_MAP:
                {
                    // Map pages share this branch, so they also accept an optional "twitter" id; a
                    // missing id yields a null lookup and a null twitter.
                    String twitter_id = Util.Json.get_optional_string( json_page, "twitter", null );
                    Twitter twitter = twitter_map.get(twitter_id);
                    List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                    new_pages.add( new TwitterPage( type, twitter, menu_title, title, icon_name, ad_list) );
                    break;
                }
                case STD_MEDIA: {
                    String media_id = Util.Json.get_optional_string( json_page, "media", null );
                    Media media = media_map.get(media_id);
                    // Media pages with an unknown or missing "media" id are dropped.
                    if (media != null) {
                        List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                        new_pages.add( new MediaPage(media, menu_title, title, icon_name, ad_list) );
                    }
                    break;
                }
                case STD_UGC: {
                    String info = Util.Json.get_optional_string(json_page, "info", null);
                    List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                    new_pages.add(new UGCPage(info, menu_title, title, icon_name, ad_list));
                    break;
                }
                case STD_FORECAST:
                // Forecast and any other enum value without its own case become a plain Page.
                default: {
                    List<Ad> ad_list = parsePageAds(context, json_page.getAsJsonArray("ads"));
                    new_pages.add( new Page(type, menu_title, title, icon_name, ad_list) );
                    break;
                }
                }
            } catch (IllegalArgumentException e) {
                // Only this page is skipped; parsing goes on with the next one.
                Log.e("SybeMexConfig", "Ignoring unknown page " + page_type + e.getMessage());
            }
        }

        // Cleared and refilled in place so the final list object stays the same for its holders.
        this.pages.clear();
        this.pages.addAll(new_pages);
    }
    
    protected void parsePhoneUI(Context context, JsonObject jsonData) {
        // Phone and tablet sections are parsed identically; they differ only in which section
        // loadUIConfig passes.
        JsonArray json_pages = jsonData.getAsJsonArray("pages");
        if (json_pages != null) {
            parseUIPages(context, json_pages);
        }
    }

    protected void parseTabletUI(Context context, JsonObject jsonData)
    {
        JsonArray json_pages = jsonData.getAsJsonArray("pages");
        if (json_pages != null) {
            parseUIPages(context, json_pages);
        }
    }

    // Make Sure TileTabs And Tablet Tabs Are Linked
    protected List<CategoriesPage> getTabletCategoriesPages() {

        // Builds a new list on each call, in page order.
        List<CategoriesPage> ct_pages = new ArrayList<CategoriesPage>();

        for (Page p : pages) {
            if (p.type == SybeMexApplication.TabType.STD_RSS) {
                // Safe for pages from parseUIPages, where every STD_RSS page is a CategoriesPage.
                ct_pages.add((CategoriesPage) p);
            }
        }

        return ct_pages;
    }

    protected void linkTabletCategories() {

        List<CategoriesPage> ct_pages = getTabletCategoriesPages();
        for (Page p : pages) {
            if (p.type == SybeMexApplication.TabType.STD_TILES) {
                HomePage hp = (HomePage) p;
                for (HomePage.Tile t : hp.tiles) {
                    if (t.type == HomePage.Tile.Type.STD_RSS) {
                        // Every STD_RSS tile from parseHomePageTiles is a FeedTile, so this cast
                        // holds for parsed tiles.
                        HomePage.FeedTile ft = (HomePage.FeedTile) t;
                        // Every categories page is checked, so when several list the feed, the
                        // last one in page order wins; with none, page_index stays -1.
                        for (int i = 0; i < ct_pages.size(); i++) {
                            if (ct_pages.get(i).hasFeed(ft.feed)) {
                                ft.page_index = getPageId(ct_pages.get(i));
                            }
                        }
                    }
                }
            }
        }
    }

    protected Feed findFeed(String url) {
        for ( Feed f : feed_map.values() ) {
            // Compares url text exactly and returns the first match in the map's unordered
            // iteration.
            if (f.url.contentEquals(url)) {
                return f;
            }
        }

        return null;
    }

    protected void resetFeedIds() {
        for ( Feed item : feed_map.values() ) {
            // Zero marks a feed as not yet stored, which initDatabase relies on.
            item._id = 0;
        }
    }

    protected void removeAllFeeds() {
        // Removing through the values iterator removes the whole mapping from feed_map.
        for ( Iterator<Feed> iter = feed_map.values().iterator(); iter.hasNext(); ) {
            iter.next();
            iter.remove();
        }
    }

    protected void initDatabase(Context context)
    {
        ContentValues values = new ContentValues();
        // After this every feed has _id 0, so the insert loop below covers all feeds in feed_map.
        resetFeedIds();
        Cursor cursor = context.getContentResolver().query(FeedProvider.Feeds.CONTENT_URI, new String [] { "_id", "url" }, null, null, null);
        // Each existing row is deleted by its url, so stored rows for feeds no longer in the
        // layout are removed too.
        while ( cursor.moveToNext() ) {

            String feed_url = cursor.getString(1);
            context.getContentResolver().delete(FeedProvider.Feeds.CONTENT_URI,
                                                "url = ?",
                                                new String [] { feed_url }
                                                );
        }

        for ( Feed f : feed_map.values() ) {
            // Always true after the reset above, so each feed gets a fresh row.
            if ( f._id == 0 ) {
                values.clear();
                values.put("url", f.url);
                Uri feedUri = context.getContentResolver().insert(FeedProvider.Feeds.CONTENT_URI, values);
                if (feedUri != null) {
                    // The new row id becomes the feed's _id; if the insert returns null, the feed
                    // keeps 0.
                    f._id = ContentUris.parseId(feedUri);
                }
            }
        }
        // The cursor stays open through the deletes and inserts and is closed only here.
        cursor.close();
    }

    protected boolean hasProductConfigUpdateUrl(final Context context)
    {
        boolean result = false;
        try
        {
            // A missing resource throws NotFoundException, handled below the same way as an empty
            // string.
            String updatePath = context.getResources().getString(R.string.updateUrl);

            // An empty string means updates are turned off for this build.
            if (updatePath.length() == 0) {
                Log.d("SybeMexConfig", "No update url configured for this app");
            }
            else {
                result = true;
            }
        }
        catch (Resources.NotFoundException ex)
        {
            Log.d("SybeMexConfig", "No update url configured for this app");
        }

        return result;
    }
}
