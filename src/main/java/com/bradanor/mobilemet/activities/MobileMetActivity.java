/*
 * Hosts the app's main screen: a sliding side menu that lists the configured pages, and one
 * content frame into which page fragments are swapped. A menu row click, a tab request routed
 * through the application, a deep-link intent and requests from other screens all end in showPage.
 * showPage records a BackStackItem, reattaches or creates the fragment under its tag, sets the
 * action-bar title and may load an interstitial ad. A DisplayMode, chosen once in onCreate from
 * the tablet_mode resource, decides which fragment class or external intent each tab type maps to
 * and how the action bar, options menu and legal pages look. The history and current view are
 * saved with the instance state and restored in onResume when they are less than an hour old,
 * while location listeners added in onResume are removed in onPause.
 */
package com.bradanor.mobilemet.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.Util.GooglePlayCheckListener;
import com.bradanor.mobilemet.Util.Json;
import com.bradanor.mobilemet.Util.NavTab;
import com.bradanor.mobilemet.Util.OnBackPressedListener;
import com.bradanor.mobilemet.Util.PageRefresh;
import com.bradanor.mobilemet.Util.ProgressBarManager;
import com.bradanor.mobilemet.Util.UnitsConversion;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.application.SybeMexApplication.OnTabRequestHandler;
import com.bradanor.mobilemet.application.SybeMexApplication.TabType;
import com.bradanor.mobilemet.application.SybeMexApplication.UpdateRequestSource;
import com.bradanor.mobilemet.dialogs.AcceptTermsPopupDialog;
import com.bradanor.mobilemet.dialogs.DialogDelegate;
import com.bradanor.mobilemet.dialogs.DialogWrapper;
import com.bradanor.mobilemet.dialogs.NoteBarPrefsDialog;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.bradanor.mobilemet.dialogs.UnitPrefsDialog;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.fragments.MediaView;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.services.LocationUpdateService;
import com.bradanor.mobilemet.services.NotificationTempService;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.RCValues;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.Feed;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.Page;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.RSSArticlePage;
import com.bradanor.mobilemet.views.RSSArticleView;
import com.bradanor.mobilemet.views.rss.TabletCategories;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.bradanor.mobilemet.views.web.WebPageView;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.UnitConverter;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManagerListener;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment;
import com.sybemex.forecastsdk.ui.maps.BSMapFragment_Tablet;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tennesseevalleynow.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.hockeyapp.android.UpdateManager;

/**
 * Implements Util.PageRequestHandler, so other screens can ask it to show web, Twitter, category
 * and article pages. Each such request becomes a showPage call that pushes onto the same history
 * the side menu uses.
 */
public class MobileMetActivity extends InternetActivity implements Util.PageRequestHandler {
    /**
     * Created on the first showPage that sees a non-empty remote interstitial ad id, then reused.
     * While it is null, showPage returns before any ad-frequency bookkeeping.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Tab-host token from the application, written to the saved state. On recreation onCreate
     * checks it against the application and finishes the activity when the application rejects it.
     */
    private int cookie;

    /**
     * Switches off the enabled flag in the AlertConfiguration preferences, stops the location
     * update service and shows the unavailable dialog. When alerts are already off it does
     * nothing, so repeated calls show no second dialog. The tablet action-bar setup calls it on
     * every create.
     */
    private void killPushNotifications() {
        SharedPreferences prefs = getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean("enabled", false);
        if (enabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enabled", false);
            editor.commit();
            stopService(new Intent(this, LocationUpdateService.class));
            showDialog(SAFTNET_NOT_AVAILABLE_DIALOG);
        }
    }

    /**
     * Builds the intent for tab types that open outside the content frame. showPage(int, NavTab)
     * asks for a handler only when the display mode returns no fragment class for the type.
     */
    private interface IntentHandler {
        public Intent createIntent(Bundle arguments);
    }

    private final class ExternalWebIntentHandler implements IntentHandler {

        @Override
        public final Intent createIntent(Bundle arguments) {
            // The url is expected in the arguments that the page added through getBundle.
            // ACTION_VIEW leaves the choice of app that opens it to the system.
            String url = arguments.getString("url");
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
    }

    /**
     * Starts the given activity class with no extras; the argument bundle passed to createIntent
     * is not used.
     */
    private final class ActivityIntentHandler<U extends Activity> implements IntentHandler {
        private final Class<U> activityClass;

        public ActivityIntentHandler(Class<U> cls) {
            activityClass = cls;
        }

        @Override
        public final Intent createIntent(Bundle arguments) {
            return new Intent(MobileMetActivity.this, activityClass);
        }
    }

    /**
     * Strategy for phone versus tablet behaviour. onCreate picks it once from the tablet_mode
     * boolean resource before createPages runs, because createPages, showPage, the options menu
     * and the terms and privacy items all call into it.
     */
    private interface DisplayMode {
        public void configureActionBar();

        public NavItemAdapter<?> createNavAdapter();

        public Class<? extends Fragment> getFragmentClass(TabType type);

        public IntentHandler getIntentHandler(TabType type);

        public int getMenuResId();

        public void showPrivacyPage();

        public void showTermsPage();
    }

    private final class PhoneDisplayMode implements DisplayMode {

        private PhoneDisplayMode() {
        }

        private final class PhoneNavAdapter extends NavItemAdapter<Page> {

            public PhoneNavAdapter(Context context, Page[] pages) {
                super(context, pages);
            }
        }

        @Override
        public final void configureActionBar() {
            // Phone action bar: the up arrow opens the side menu through onHomeButtonPressed, and
            // the logo replaces the icon.
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.logo);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        @Override
        public final NavItemAdapter<?> createNavAdapter() {
            // Builds a new adapter over an array copied from app.config.pages. createPages calls
            // this on every resume, so the menu list is rebuilt from the current configuration
            // each time.
            return new PhoneNavAdapter(MobileMetActivity.this, app.config.pages.toArray(new Page[0]));
        }

        @Override
        public final Class<? extends Fragment> getFragmentClass(TabType type) {
            // A null result sends showPage to getIntentHandler, which is how the external web and
            // content submission types open. The RSS, RSS article and tiles types start a
            // FeedService refresh as a side effect each time their class is looked up, so
            // selecting one of those pages refreshes feeds first.
            switch (type) {
                case STD_ALERTS:
                    return BSAlertsInboxFragment.class;
                case STD_EXTWEB:
                    return null;
                case STD_FORECAST:
                    return ForecastViewFragment.class;
                case STD_MAP:
                    return BSMapFragment.class;
                case STD_MEDIA:
                    return MediaView.class;
                case STD_RSS:
                    FeedService.refresh(MobileMetActivity.this);
                    return TabletCategories.class;
                case STD_RSS_ARTICLE:
                    FeedService.refresh(MobileMetActivity.this);
                    return TabletArticlesViewPager.class;
                case STD_TILES:
                    FeedService.refresh(MobileMetActivity.this);
                    return TabletHomePage.class;
                case STD_TWITTER:
                    return TabletTwitterView.class;
                case STD_UGC:
                    return null;
                case STD_WEB:
                    return WebPageView.class;
                default:
                    return null;
            }
        }

        @Override
        public final IntentHandler getIntentHandler(TabType type) {
            // Only STD_EXTWEB and STD_UGC have handlers. A type with no fragment class and no
            // handler, such as an unknown type, makes showPage build its arguments and then show
            // nothing.
            switch (type) {
                case STD_EXTWEB:
                    return new ExternalWebIntentHandler();
                case STD_UGC:
                    return new ActivityIntentHandler<SubmitContentPopup>(SubmitContentPopup.class);
                default:
                    return null;
            }
        }

        @Override
        public final void showTermsPage() {
            // On phones the terms and privacy pages open as separate activities, so Back returns
            // from them without touching this activity's page history.
            Intent intent = new Intent(MobileMetActivity.this,
                    TermsConditionsActivity.class);
            startActivity(intent);
        }

        @Override
        public final void showPrivacyPage() {
            Intent intent = new Intent(MobileMetActivity.this,
                    PrivacyPolicyActivity.class);
            startActivity(intent);
        }

        @Override
        public final int getMenuResId() {
            // Read by onCreateOptionsMenu; the tablet mode returns a different menu resource, so
            // menu item ids handled in onOptionsItemSelected must exist in whichever menu is
            // inflated.
            return R.menu.options;
        }
    }

    /**
     * Tablet variant. It uses the tablet map fragment and RSSArticleView for article pages, has no
     * media fragment, maps the alerts type to BSForecastFragment, and shows terms and privacy in a
     * web dialog instead of an activity.
     */
    private final class TabletDisplayMode implements DisplayMode {

        private TabletDisplayMode() {
        }

        private final class TabletNavAdapter extends NavItemAdapter<Page> {

            public TabletNavAdapter(Context context, Page[] pages) {
                super(context, pages);
            }
        }

        @Override
        public final void configureActionBar() {
            // Clears the full-screen preference for dialogs and switches off push alerts before
            // configuring the bar. configureActionBar runs in every onCreate, so a tablet start
            // always goes through killPushNotifications.
            DialogWrapper.setFullScreenPreferred(false);
            killPushNotifications();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.logo);
            actionBar.setIcon(R.drawable.logo);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        @Override
        public final NavItemAdapter<?> createNavAdapter() {
            return new TabletNavAdapter(MobileMetActivity.this, app.config.pages.toArray(new Page[0]));
        }

        @Override
        public final Class<? extends Fragment> getFragmentClass(TabType type) {
            // The same feed-refresh side effect as on phones applies to the RSS, RSS article and
            // tiles cases. STD_MEDIA returns null here and has no intent handler, so a media page
            // selected on a tablet opens nothing.
            switch (type) {
                case STD_ALERTS:
                    return BSForecastFragment.class;
                case STD_EXTWEB:
                    return null;
                case STD_FORECAST:
                    return ForecastViewFragment.class;
                case STD_MAP:
                    return BSMapFragment_Tablet.class;
                case STD_MEDIA:
                    return null;
                case STD_RSS:
                    FeedService.refresh(MobileMetActivity.this);
                    return TabletCategories.class;
                case STD_RSS_ARTICLE:
                    FeedService.refresh(MobileMetActivity.this);
                    return RSSArticleView.class;
                case STD_TILES:
                    FeedService.refresh(MobileMetActivity.this);
                    return TabletHomePage.class;
                case STD_TWITTER:
                    return TabletTwitterView.class;
                case STD_UGC:
                    return null;
                case STD_WEB:
                    return WebPageView.class;
                default:
                    return null;
            }
        }

        @Override
        public final IntentHandler getIntentHandler(TabType type) {
            switch (type) {
                case STD_EXTWEB:
                    return new ExternalWebIntentHandler();
                case STD_UGC:
                    return new ActivityIntentHandler<SubmitContentPopup>(SubmitContentPopup.class);
                default:
                    return null;
            }
        }

        @Override
        public final void showTermsPage() {
            String url = String.format("http://%s%s",
                    getString(R.string.staticHostName), getString(R.string.terms_url_path));
            showWebViewDialog(R.string.menu_terms, url);
        }

        @Override
        public final void showPrivacyPage() {
            String url = String.format("http://%s%s",
                    getString(R.string.staticHostName), getString(R.string.privacy_url_path));
            showWebViewDialog(R.string.menu_privacy, url);
        }

        @Override
        public final int getMenuResId() {
            return R.menu.tablet_options;
        }
    }

    /**
     * List fragment shown in the sliding menu. Row clicks are passed by position to the adapter
     * set through setNavItemAdapter, which also acts as the click listener. Clicks that arrive
     * before an adapter is set are ignored.
     */
    public static class NavigationSidebar extends ListFragment {
        private PageSelectListener navItemListener = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated with no parent; the returned view becomes the fragment's root inside
            // menu_frame.
            return inflater.inflate(R.layout.nav_list, null);
        }

        @Override
        public void onListItemClick(ListView lv, View row, int position, long id) {
            super.onListItemClick(lv, row, position, id);
            if (null != navItemListener)
                navItemListener.onPageSelected(position);
        }

        /**
         * One object serves as both the list adapter and the click listener, so the position from
         * onListItemClick indexes the same pages the rows display. createPages calls this again on
         * every resume with a new adapter.
         */
        public void setNavItemAdapter(NavItemAdapter<?> navItemAdapter) {
            setListAdapter(navItemAdapter);
            navItemListener = navItemAdapter;
        }
    }

    /**
     * Receives a position in the adapter's page list, not a page id from the configuration.
     */
    private interface PageSelectListener {
        public void onPageSelected(int pageId);
    }

    /**
     * Array adapter over nav tabs that also takes sidebar row selections and application tab
     * requests; createPages registers it as the tab request handler. currentIndex is the last
     * position shown through it, and onPause copies it into currentPageIndex so onResume can
     * reselect that page.
     */
    public class NavItemAdapter<U extends NavTab> extends ArrayAdapter<U> implements PageSelectListener,
            OnTabRequestHandler {
        private int currentIndex;

        public int getCurrentIndex() {
            return currentIndex;
        }

        public NavItemAdapter(Context context, U[] items) {
            // Passes layout id 0 because getView always inflates nav_row itself instead of using
            // the ArrayAdapter default row.
            super(context, 0 /*layout_id*/, items);
        }

        /**
         * Cached in the row view's tag, so a recycled row skips the findViewById lookup.
         */
        private final class ViewHolder {
            public TextView titleView;
        }

        @Override
        public View getView(int itemIndex, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                // Item view doesn't exist or cannot be reused, so create a new
                // one.
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.nav_row, null);
                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.row_title);
                convertView.setTag(holder);
            } else {
                // Just reuse the old item view.
                holder = (ViewHolder)convertView.getTag();
            }

            // Draw the UI.
            U page = getItem(itemIndex);

            // The icon file name is the page's icon name with a drawer_ prefix. The path comes
            // from the config image lookup and is handed to Json to load the bitmap, while the row
            // itself only receives the title text.
            String iconPath = SybeMexConfig.imagePathForFilename("drawer_" + page.getIconName(),
                    getContext());
            Json.load_bitmap_from_filepath(iconPath, getContext());

            holder.titleView.setText(page.getMenuTitle());

            return convertView;
        }

        @Override
        public void onPageSelected(int pageId) {
            // Shows the page and then schedules the menu to close after a short delay instead of
            // at once. currentIndex is updated only after showPage returns.
            showPage(pageId, getItem(pageId));
            scheduleHideMenu();
            currentIndex = pageId;
        }

        @Override
        public void onTabRequested(TabType type) {
            // Linear search that shows only the first page whose type matches. For pages typed
            // FORECAST, MAP, MAP, a MAP request shows position 1. When no page has the type,
            // nothing is shown and currentIndex keeps its value.
            int numPages = getCount();
            for (int i = 0; numPages > i; ++i) {
                U page = getItem(i);
                if (page.getType() == type) {
                    showPage(i, page);
                    currentIndex = i;
                    break;
                }
            }
        }

        @Override
        public void onPopupMessageRequested(int messageId) {
            // Only the alert-data and upload failure strings are mapped to dialog ids; any other
            // message id is ignored.
            switch (messageId) {
                case R.string.alertDataFailed:
                    showDialog(ALERT_DATA_FAILED_DIALOG);
                    break;
                case R.string.uploadFailed:
                    showDialog(UPLOAD_FAILED_DIALOG);
                    break;
            }
        }
    }

    /**
     * Two null bundles are equal and one null against a bundle is not. Otherwise the result is a
     * comparison of the two bundles' string forms, so it follows whatever Bundle.toString prints
     * for each.
     */
    private static boolean areBundlesEqual(Bundle left, Bundle right) {
        if (null == left)
            return null == right;

        if (null == right)
            return false;

        // Compares the bundles by their string representations.
        return left.toString().equals(right.toString());
    }

    /**
     * One entry of the page history: fragment class name, fragment manager tag, action-bar title
     * and page arguments. It is Parcelable so the history and current view can go into the saved
     * instance state and be read back in onCreate.
     */
    private static final class BackStackItem implements Parcelable {
        public final String className;
        public final Bundle arguments;
        public final String title;
        public final String tag;

        public BackStackItem(String className, String tag, String title, Bundle arguments) {
            this.className = className;
            this.tag = tag;
            this.title = title;
            this.arguments = arguments;
        }

        @Override
        public final boolean equals(Object obj) {
            // Compares class name, tag, title and arguments in that order and stops at the first
            // difference. className and tag are dereferenced directly, so entries are always built
            // with both set, as showPage does. showPage relies on this to skip re-showing the
            // current view and, through ArrayList.remove, to drop an older equal entry.
            if (!(obj instanceof BackStackItem))
                return false;

            BackStackItem other = (BackStackItem)obj;

            boolean classNamesAreEqual = className.equals(other.className);
            if (!classNamesAreEqual)
                return false;

            boolean tagsAreEqual = tag.equals(other.tag);
            if (!tagsAreEqual)
                return false;

            // True when both titles are non-null and equal, or when both are null; a null title
            // against a non-null one counts as different.
            boolean titlesAreEqual = title != null && other.title != null && title.equals(other.title)
                    || title == null && other.title == null;
            if (!titlesAreEqual)
                return false;

            boolean argumentsAreEqual = areBundlesEqual(arguments, other.arguments);
            return argumentsAreEqual;
        }

        private static final class BackStackItemCreator implements Parcelable.Creator<BackStackItem> {
            @Override
            public final BackStackItem[] newArray(int size) {
                return new BackStackItem[size];
            }

            @Override
            public final BackStackItem createFromParcel(Parcel source) {
                // Reads in the exact order writeToParcel writes: class name, tag, title, then
                // arguments. Changing one order without the other would put values into the wrong
                // fields.
                String className = source.readString();
                String tag = source.readString();
                String title = source.readString();
                Bundle arguments = source.readBundle();
                return new BackStackItem(className, tag, title, arguments);
            }
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // The write order must match createFromParcel. The bundle is written last, and a null
            // arguments bundle is allowed because showPage stores null args for many pages.
            dest.writeString(className);
            dest.writeString(tag);
            dest.writeString(title);
            dest.writeBundle(arguments);
        }

        public static final Parcelable.Creator<BackStackItem> CREATOR = new BackStackItemCreator();
    }

    /**
     * Ids for the legacy showDialog and onCreateDialog pair. Each must be distinct because
     * onCreateDialog switches on them. The two public ones can be requested from outside this
     * activity.
     */
    public static final int ALERTS_SERVER_ERROR_DIALOG = 6;
    public static final int GOOGLE_PLAY_SERVICES_NOT_AVAIL = 5;
    private static final int NO_CONNECTION_DIALOG = 2;
    private static final int LOCATION_NOT_SERVICEABLE_DIALOG = 3;
    private static final int GCM_NOT_AVAILABLE_DIALOG = 4;
    private static final int SAFTNET_NOT_AVAILABLE_DIALOG = 7;
    private static final int UPLOAD_FAILED_DIALOG = 8;
    private static final int LOCATION_CHECK_FAILED_DIALOG = 9;
    private static final int ALERT_DATA_FAILED_DIALOG = 10;
    /**
     * Limits the terms popup check to once per activity instance, whether or not the popup was
     * shown.
     */
    private boolean showedTermsPopup = false;
    /**
     * Set when the limited-data dialog has been shown. The checkForAvailability methods clear it
     * again once the location is acceptable, so a later unsupported location warns again.
     */
    private boolean showedLocationWarning;
    /**
     * Makes LocationCheckTask show its dialog at most once per activity instance.
     */
    private boolean showedLocationCheckFailedMessage = false;
    /**
     * Menu position copied from the adapter in onPause and reselected in onResume when no view is
     * showing.
     */
    private int currentPageIndex = 0;
    /**
     * Wall-clock time in milliseconds at which the restored view was saved; onResume restores the
     * view only within an hour of it.
     */
    private long restoredViewTime = 0;

    private SybeMexApplication app;

    /**
     * Page views since the last view-based ad request; reset to zero when an ad is requested.
     */
    private int interstitialViewAttemptCount = 0;
    /**
     * Time of the last time-based ad request. It starts at activity creation, so the first
     * time-based ad waits a full interval unless the first-request flag in RCValues is still set.
     */
    private Date lastInterstitialAdView = new Date();

    private static final String TAG = "WeatherApp";

    private boolean showAlertsTab;

    private BSActiveLocationManagerListener activeLocManagerListener;
    public BSLocationModel activeLoc;
    private BSWeatherLocationModelListener locWeatherListener;
    private BSDeviceManagerListener locManagerListener;
    private BSDeviceManager locMgr;
    private ProgressBarManager progressBarManager;

    /**
     * Inclusive latitude and longitude bounds of the box that isInDataRegion tests against.
     */
    private static final double WEST_LON_DATA_REGION_WARN = -126.0;
    private static final double EAST_LON_DATA_REGION_WARN = -66.2;
    private static final double NORTH_LAT_DATA_REGION_WARN = 49.3;
    private static final double SOUTH_LAT_DATA_REGION_WARN = 24.4;

    /**
     * In memory only and null until the first ping, so each new activity instance pings on its
     * first resume.
     */
    private Date lastPing;

    /**
     * Created while the activity is constructed, so its delayed tasks run on the main thread,
     * where the sliding menu may be touched.
     */
    private final Handler handler = new Handler();

    private final HideMenuTask hideMenuTask = new HideMenuTask();

    /**
     * Posted by scheduleHideMenu and cancelled in onPause. It closes the menu only if it is open.
     */
    private final class HideMenuTask implements Runnable {
        @Override
        public final void run() {
            hideMenu();
        }
    }

    /**
     * Page history with the current page last. showPage removes an equal entry before appending,
     * so each entry appears at most once, and popPage drops the tail.
     */
    private final ArrayList<BackStackItem> backStack = new ArrayList<BackStackItem>();
    private DisplayMode displayMode;

    /**
     * Starts as English units and is replaced in onCreate from the metric preference.
     */
    private UnitsConversion unitsConversion = Util.ENGLISH_UNITS_CONVERSION;

    /**
     * Saved history read in onCreate; it replaces backStack in onResume only together with a
     * restored view that is recent enough.
     */
    private ArrayList<BackStackItem> restoredBackStack = null;
    /**
     * The view last passed to showPage. Null means nothing has been shown yet, which makes
     * onResume restore or reselect a page and leaves the options menu empty.
     */
    private BackStackItem currentView = null;
    /**
     * Saved current view waiting for onResume. It is cleared once used, so a later resume does not
     * restore it again.
     */
    private BackStackItem restoredView = null;
    private NavItemAdapter<?> navItemAdapter;

    private LocationCheckTask locationCheckTask = new LocationCheckTask();

    /**
     * Shows the location-check-failed dialog once when the app uses the current location and has
     * no device location yet. onPause removes it from the handler.
     */
    private final class LocationCheckTask implements Runnable {

        @Override
        public final void run() {
            if (!showedLocationCheckFailedMessage && app.isUsingCurrentLocation() && null == app.getDeviceLocation()) {
                showedLocationCheckFailedMessage = true;
                showDialog(LOCATION_CHECK_FAILED_DIALOG);
            }
        }
    }

    private NavigationSidebar sidebar = null;
    private SlidingMenu slidingMenu = null;

    @Override
    protected void onStart() {
        super.onStart();

        // The analytics session started here is ended in onStop. The device info event, carrying
        // the OS release, is logged only until the application records that it was sent.
        FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));

        // Device Info Event
        if (!app.isDeviceInfoSent()) {
            Map<String, String> params = new HashMap<String, String>();

            params.put("Release Version", Build.VERSION.RELEASE);

            Util.logEvent(getApplicationContext(), "Device Info", params);

            app.deviceInfoSent();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application reference and the forecast SDK are set up first because the rest of
        // onCreate and the listeners it installs use them.
        app = (SybeMexApplication)getApplication();
        BaronForecast.getInstance().initialize(this);

        locMgr = BSDeviceManager.getInstance();
        super.onCreate(savedInstanceState);

        // On recreation the saved cookie must still be accepted by the application, or the
        // activity finishes. finish() does not return from onCreate, so the setup below still runs
        // for that instance.
        if (null != savedInstanceState) {
            cookie = savedInstanceState.getInt("cookie");
            if (!app.checkTabHostCookie(cookie)) {
                Logger.wLog(TAG, "Stale cookie");
                finish();
            }
        } else {
            cookie = app.getTabHostCookie();
        }

        // Alerts need API level 8 or later; older devices get a one-time notice instead.
        showAlertsTab = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
        if (!showAlertsTab) {
            adviseSaftnetUnavailable();
        }

        // Check whether Google Play Services checker utility is available
        if (!checkGoogleMaps()) {
            SybeMexApplication.getInstance().config.disableMaps();
        }

        // Binds the shared progress bar manager to this activity; onDestroy unbinds it.
        progressBarManager = app.getProgressBarManager();
        progressBarManager.setActivity(this);

        // Configure sliding menu
        setContentView(R.layout.view_frame);

        // The menu comes from menu_frame and slides with the content. The shadow and behind width
        // come from resources, and onConfigurationChanged reads the width again.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMenu(R.layout.menu_frame);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindWidthRes(R.dimen.slidingmenu_width);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchmodeMarginThreshold(200);

        // Chooses the metric or English conversion from the stored preference.
        unitsConversion = app.getUseMetric() ? Util.METRIC_UNITS_CONVERSION
                : Util.ENGLISH_UNITS_CONVERSION;

        // Update registration happens once, after which the application's flag is cleared so later
        // creates skip it.
        if (app.getCheckForUpdates()) {
            checkForUpdates();
            app.setCheckForUpdates(false);
        }

        // The mode has to exist before createPages below, which asks it for the nav adapter.
        if (getResources().getBoolean(R.bool.tablet_mode)) {
            displayMode = new TabletDisplayMode();
        } else {
            displayMode = new PhoneDisplayMode();
        }
        displayMode.configureActionBar();

        // The restored view, history and save time are only stored here. onResume decides whether
        // they are used.
        if (null != savedInstanceState) {
            restoredView = savedInstanceState.getParcelable("currentView");
            restoredBackStack = savedInstanceState.getParcelableArrayList("backStack");
            restoredViewTime = savedInstanceState.getLong("viewSaveTime");
        }

        // Passing the saved state makes createPages reuse the sidebar fragment the fragment
        // manager restored instead of adding a second one.
        createPages(savedInstanceState);

        // A tab extra is requested through the application. A deep-link launch skips this path
        // because onResume shows it through showDeepLinkPage.
        Intent intent = getIntent();
        Boolean launchedFromStateChangeIntent = intent.getBooleanExtra("deepLink", false);
        TabType requestedTab = getRequestedTab(intent);
        if (null != requestedTab && !launchedFromStateChangeIntent) {
            app.requestTab(requestedTab);
        }

        // Lets alert details open the map: the alert coordinates are stored on the application and
        // the map tab is requested the same way an intent tab is.
        BaronForecast.showMapButtonInAlertDetails = true;
        BaronForecast.mapButtonHander = new BaronForecast.MapButtonHandler() {
            @Override
            public void showMapAtLatLon(final LatLng[] coords) {
                SybeMexApplication app = SybeMexApplication.getInstance();
                app.setAlertLocations(coords);
                app.requestTab(TabType.STD_MAP);
            }
        };

        // When the SDK reports a purged key, the saved auth for the host name and keystore
        // resources is looked up. If found, resetAccessKey runs on a new thread with its first
        // value; with no saved auth nothing happens.
        BaronForecast.disableAccessKeyRegenerate = true;
        BaronForecast.purgedKeyHandler = new BaronForecast.PurgedKeyHandler() {
            @Override
            public void purgeAccessKey() {
                final String keystore = getString(R.string.baronKeystoreKey);
                final String hostname = getString(R.string.hostName);

                final Pair<String, String> auth = MobileMetActivity.this.app.getPrefsDatabase().getAuth(hostname, keystore);
                if (null != auth) {
                    Runnable work = new Runnable() {
                        @Override
                        public final void run() {
                            MobileMetActivity.this.app.resetAccessKey(auth.first);
                        }
                    };

                    new Thread(work).start();
                }
            }
        };

        // Needed for the custom title layout that showPage sets on every page change.
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The temperature notification service starts only with location permission.
        // onRequestPermissionsResult starts it later once permission is granted.
        if (GPSManager.getInstance().checkLocationPermission())
            startService(new Intent(getBaseContext(), NotificationTempService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIfAccessibilityEnabled();
        checkForCrashes();

        // A start from a push notification refreshes the configuration's dynamic UI before the
        // pages are rebuilt from it.
        if (SybeMexApplication.getInstance().startingFromPush) {
            app.config.refreshDynamicUI(this);
        }

        // Rebuilds the adapter on every resume. Because sidebar already exists after the first
        // create, this only swaps the adapter on the existing fragment.
        createPages(null);

        app.unpause();

        Intent intent = getIntent();
        Boolean launchedFromStateChangeIntent = intent.getBooleanExtra("deepLink", false);
        if (launchedFromStateChangeIntent) {
            // The existing comment below covers why the extra is removed. Showing the deep link
            // sets currentView, so the restore and reselect step below is skipped on this resume.
            showDeepLinkPage();
            // shown once; a later resume keeps the page the user has gone to since
            intent.removeExtra("deepLink");
        }

        // Pings at most daily; see performPing.
        performPing();

        // Only when nothing is showing. A saved view is restored if saved less than 3,600,000 ms
        // (one hour) ago; saved at time t, a resume at t plus 59 minutes restores it, while one at
        // t plus 61 minutes reselects the menu page. Restoring sets currentView and the history
        // without calling showPage.
        if (null == currentView) {
            long nowTime = System.currentTimeMillis();
            if (null != restoredView && nowTime < (restoredViewTime + 3600000L)) {
                if (null != restoredBackStack) {
                    backStack.clear();
                    backStack.addAll(restoredBackStack);
                }
                currentView = restoredView;
                restoredView = null;
            } else if (navItemAdapter.getCount() > currentPageIndex) {
                // Select the current page again, unless it is the
                // content submission page.
                NavTab page = navItemAdapter.getItem(currentPageIndex);
                // A content submission page opens an activity through its intent handler, so
                // reselecting it here would launch that activity again on every resume.
                if (TabType.STD_UGC != page.getType())
                    navItemAdapter.onPageSelected(currentPageIndex);
            }
        }

        // Paired with the removals in onPause. The getters return the same listener objects, so
        // the removals find what was added.
        locMgr.addDeviceChangeListener(getLocManagerListener());
        BSActiveLocationManager.getInstance().addLocationChangeListener(getActiveManagerListener());
        
        // Registers this screen as a source of location update requests.
        SybeMexApplication.getInstance().requestLocationUpdates(UpdateRequestSource.TABHOST);

        checkNetwork();

        if (!showedTermsPopup) {
            AcceptTermsPopupDialog.showIfNeeded(this, getSupportFragmentManager());
            showedTermsPopup = true; // Set this to true even if the popup is not
            // shown, because showIfNeeded decides whether it is needed
        }

        if (app.isUsingCurrentLocation()) {
            app.getDeviceLocation();
        }

        // Rebuilds the options menu, whose contents depend on currentView.
        invalidateOptionsMenu();

        // The listener is removed before it is added, so repeated resumes do not register it twice
        // on the same location model.
        if(null == activeLoc)
            activeLoc = BSActiveLocationManager.getInstance().getActiveLocation();

        if (null != activeLoc) {
            activeLoc.removeWeatherListener(getLocListener());
            activeLoc.addWeatherListener(getLocListener());
        }
    }

    /**
     * Saves the menu position, then undoes what onResume registered. It also cancels pending
     * menu-hide and location-check tasks and closes the menu if open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        currentPageIndex = navItemAdapter.getCurrentIndex();
        app.pause();

        locMgr.removeDeviceChangeListener(getLocManagerListener());
        BSActiveLocationManager.getInstance().removeLocationChangeListener(getActiveManagerListener());
        handler.removeCallbacks(hideMenuTask);
        handler.removeCallbacks(locationCheckTask);
        hideMenu();

        if (null != activeLoc)
            activeLoc.removeWeatherListener(getLocListener());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the progress bar manager's activity and the application's tab request handler, so
        // neither keeps using this activity's objects after it is destroyed.
        progressBarManager.setActivity(null);
        app.setTabRequestHandler(null);
    }

    /**
     * A forecast fragment still attached to a fragment manager redraws its units. On phones the
     * action bar is hidden in landscape, and in portrait while a TabletWebView in the frame plays
     * full-screen video; tablets keep it. The menu width is read again because the dimension
     * resource can differ per configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FragmentManager manager = getSupportFragmentManager();
        Fragment f = manager.findFragmentByTag("ForecastViewFragment");
        if (f != null && f instanceof ForecastViewFragment) {
            ForecastViewFragment fragment = (ForecastViewFragment)f;
            if (fragment.getFragmentManager() != null)
                fragment.unitsUpdated();
        }

        if (!getResources().getBoolean(R.bool.tablet_mode)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().hide();
            } else {
                // Portrait
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.view_frame);
                if (frag != null
                        && (frag instanceof TabletWebView)
                        && ((TabletWebView)frag).isPlayingVideoFullScreen()) {
                    if (getSupportActionBar() != null)
                        getSupportActionBar().hide();
                } else if (getSupportActionBar() != null)
                    getSupportActionBar().show();
            }
        }

        slidingMenu.setBehindWidth(getResources().getDimensionPixelSize(R.dimen.slidingmenu_width));
    }

    /**
     * Nothing is inflated while no view is showing, or on alerts container or forecast pages,
     * leaving the menu empty there. Otherwise the display mode supplies the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        if (null == this.currentView)
            return true;

        String name = this.currentView.className;
        if ((currentView != null)
                && (name.contains("AlertsContainerFragment"))) {
            return true;
        }

        if ((currentView != null)
                && (name.contains("ForecastViewFragment"))) {
            return true;
        }

        int menuResId = displayMode.getMenuResId();
        inflater.inflate(menuResId, menu);
        return true;
    }

    /**
     * Results are forwarded only when the current view is an alerts container or the home page, to
     * the fragment found under the current view's tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(currentView == null)
            return;

        String name = currentView.className;

        if (currentView != null
                && (name.contains("AlertsContainerFragment")
                        || name.contains("TabletHomePage"))) {

            Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentView.tag);
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Only when the last fragment in the manager's list is a TabletWebView does Back first try
     * that page's browser history. If it cannot step back, normal key handling runs, which leads
     * to onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FragmentManager manager = getSupportFragmentManager();
        TabletWebView webView = null;
        if (manager != null
                && manager.getFragments().size() > 0
                && manager.getFragments().get(manager.getFragments().size() - 1) instanceof TabletWebView) {
            webView = (TabletWebView)manager.getFragments().get(manager.getFragments().size() - 1);
        }
        if ((webView != null) && (webView instanceof TabletWebView) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            boolean result = webView.moveBackBrowserIfNeeded();
            if (result)
                return result;
            else
                return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home button gives the current fragment the first chance to step back and toggles the
     * menu otherwise. Both setUnitPreferences and setPreferences open the unit preferences dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onHomeButtonPressed();
                return true;
            case R.id.changeLocation:
                showPlacesChooser();
                return true;
            case R.id.setUnitPreferences:
                showPrefsDialog();
                return true;
            case R.id.setNoteBarPreferences:
                showNoteBarPrefsDialog();
                return true;
            case R.id.share:
                Util.shareApp(this);
                return true;
            case R.id.email_support:
                Util.emailSupport(this);
                return true;
            case R.id.menu_terms:
                displayMode.showTermsPage();
                return true;
            case R.id.menu_privacy:
                displayMode.showPrivacyPage();
                return true;
            case R.id.setPreferences:
                showPrefsDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The GPS manager receives the result first. The notification service is then started only
        // when permission is now held and the service is not already running, so it is not started
        // twice.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(GPSManager.getInstance().checkLocationPermission() && !isMyServiceRunning(NotificationTempService.class))
            startService(new Intent(getBaseContext(), NotificationTempService.class));
    }

    /**
     * Checks the running services reported by ActivityManager for one whose class name equals the
     * given class's name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Created once and kept, so addDeviceChangeListener and removeDeviceChangeListener get the
     * same object. All its callbacks are empty.
     */
    private BSDeviceManagerListener getLocManagerListener() {
        if (null == locManagerListener) {
            locManagerListener = new BSDeviceManagerListener() {
                @Override
                public final void currentLocationDisabled(BSDeviceLocationModel deviceLocationModel) {}

                @Override
                public final void currentLocationEnabled(BSDeviceLocationModel deviceLocationModel) {}

                @Override
                public final void currentLocationGeocoded(BSDeviceLocationModel deviceLocationModel) {}
            };
        }

        return locManagerListener;
    }

    /**
     * One shared instance so the weather listener can be removed from one location and added to
     * another by identity.
     */
    private BSWeatherLocationModelListener getLocListener() {
        if (null == locWeatherListener) {
            locWeatherListener = new BSWeatherLocationModelListener() {
                @Override
                protected void didUpdateCurrentConditions() {

                }
            };
        }

        return locWeatherListener;
    }

    private BSActiveLocationManagerListener getActiveManagerListener() {
        if (null == activeLocManagerListener) {
            activeLocManagerListener = new BSActiveLocationManagerListener() {
                @Override
                public final void activeLocationChanged(BSLocationModel forecastLocationModel) {
                    // Locations are compared by UUID, so a new model object for the same location
                    // keeps the current one. Otherwise the weather listener moves from the old
                    // active location to the new one.
                    if (null != activeLoc && forecastLocationModel.getUuid().equals(activeLoc.getUuid()))
                        return;

                    if (null != activeLoc)
                        activeLoc.removeWeatherListener(getLocListener());

                    activeLoc = forecastLocationModel;

                    if (null != activeLoc)
                        activeLoc.addWeatherListener(getLocListener());
                }

                @Override
                public final void selectedLocationChanged(BSLocationModel forecastLocationModel) {

                }

            };
        }

        return activeLocManagerListener;
    }

    /**
     * Inclusive box test. Latitude 30.0 with longitude -90.0 lies inside, while longitude -60.0 is
     * east of -66.2 and fails.
     */
    private static boolean isInDataRegion(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        return (latitude >= SOUTH_LAT_DATA_REGION_WARN)
                && (latitude <= NORTH_LAT_DATA_REGION_WARN)
                && (longitude >= WEST_LON_DATA_REGION_WARN)
                && (longitude <= EAST_LON_DATA_REGION_WARN);
    }

    /**
     * When the accessibility setting reads 1, one analytics event is logged per enabled service,
     * splitting the list on colons, so "a:b" logs two events. A missing setting stays 0 and logs
     * nothing.
     */
    public void checkIfAccessibilityEnabled() {
        int accessibilityEnabled = 0;

        try {
            accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);

        } catch (Settings.SettingNotFoundException snfe) {
            // Treat a missing setting as disabled.
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {

            String services = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (services != null) {
                splitter.setString(services);
                while (splitter.hasNext()) {
                    String name = splitter.next();
                    Util.logEvent(getApplicationContext(), "Accessibility Feature: " + name);
                }
            }
        }
    }

    /**
     * Pings on the first call and afterwards at most once per 24 hours (86,400,000 ms) for this
     * instance. A resume 23 hours after the last ping returns at once; one 25 hours after pings
     * and resets the time.
     */
    private void performPing() {
        if (null != lastPing) {
            Date now = new Date();

            long msecsSinceLastPing = now.getTime() - lastPing.getTime();
            boolean shouldPing = msecsSinceLastPing >= (24 * 60 * 60 * 1000);
            if (!shouldPing)
                return;
        }

        lastPing = new Date();
        BaronForecast.getInstance().ping();
    }

    /**
     * Saves a JPEG screenshot at quality 75 in the app's external files directory, replacing the
     * previous file, then offers it in a share chooser. Summary text is added when the active
     * location, or failing that the first favourite, has a current condition. Any exception ends
     * in a toast and an error log.
     */
    private void shareSocial() {
        Util.logEvent(getApplicationContext(), "Share Social");

        try {
            Bitmap bitmap = takeScreenShot();

            if (bitmap == null)
                return;

            String apkName = getPackageName();
            File imageDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + apkName + "/files");
            imageDirectory.mkdirs();
            String imageName = imageDirectory.getAbsolutePath() + "/screenshot.jpeg";
            File imageFile = new File(imageName);

            imageFile.delete();

            Uri uri = Uri.fromFile(imageFile);

            OutputStream fout = new FileOutputStream(imageFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fout);
            } finally {
              fout.close();
            }

            String extraText = null;
            // This also replaces the activeLoc field that the weather listener follows. An empty
            // favourites list throws, which lands in the catch below.
            activeLoc = BSActiveLocationManager.getInstance().getActiveLocation();
            if (null == activeLoc)
                activeLoc = BSFavLocManager.getInstance().getLocations().get(0);

            if (null != activeLoc) {
                Condition observation = activeLoc.getCondition();

                Date validTime = new Date();

                if (observation != null) {
                    Units windSpeedUnits = BaronForecast.getInstance().getWindUnits();
                    Units temperatureUnits = BaronForecast.getInstance().getTemperatureUnits();

                    // A missing wind speed counts as 0 and a missing direction as an empty string.
                    double windSpeed = (observation.windSpeed != null) ? observation.windSpeed
                            .getValue(windSpeedUnits, windSpeedUnits) : 0;
                    String windDir = (observation.windDirection != null) ? UnitConverter
                            .degreesToCompass(observation.windDirection.getSourceValue()) : "";

                    StringBuilder sb = new StringBuilder();
                    // The speed is rounded before its label, so 12.6 becomes 13. The shared text
                    // is built separately below from the condition text, a comma and the rounded
                    // temperature with a degree sign.
                    sb.append(Math.round(windSpeed)).append(" ").append(BaronForecast.getInstance().getWindLabel())
                            .append(" ").append(windDir);

                    String temperatureText = Math.round(observation.temperature.getValue(temperatureUnits, temperatureUnits))
                            + "\u00ba";
                    String weatherText = observation.weatherCodeText + ", ";
                    extraText = weatherText + temperatureText;
                }
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            share.putExtra(Intent.EXTRA_SUBJECT, "Weather");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            if (null != extraText)
                share.putExtra(Intent.EXTRA_TEXT, extraText);

            startActivity(Intent.createChooser(share, "Share via"));
        } catch (Exception ex) {
            Toast.makeText(this, "Error: could not create screenshot", Toast.LENGTH_SHORT).show();
            Logger.eLog(TAG, "Failed to save screenshot", ex);
        }
    }

    /**
     * Copies the decor view's drawing cache without the status bar, taking the bar height from the
     * top of the visible frame. A 1920 px tall display with a 72 px bar gives a 1848 px tall
     * bitmap starting 72 px down. The cache is destroyed after the copy.
     */
    private Bitmap takeScreenShot() {
        // get current activity view
        final View scrView = this.getWindow().getDecorView();
        scrView.buildDrawingCache();

        // get screen shot
        Bitmap scrShot = scrView.getDrawingCache();

        // get status bar height
        Rect frame = new Rect();
        scrView.getWindowVisibleDisplayFrame(frame);
        final int statusBarHeight = frame.top;

        Display display = this.getWindowManager().getDefaultDisplay();

        // remove status bar at top
        scrShot = Bitmap.createBitmap(scrShot, 0, statusBarHeight, display.getWidth(),
                display.getHeight() - statusBarHeight);

        // destroy cache
        scrView.destroyDrawingCache();

        return scrShot;
    }

    private void showPlacesChooser() {
        startActivity(new Intent(this, BSLocationsActivity.class));
    }

    /**
     * Any active network counts, with no check on whether it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * The dialog is shown on every resume without a network.
     */
    private void checkNetwork() {
        if (!isNetworkAvailable()) {
            showDialog(NO_CONNECTION_DIALOG);
        }
    }

    /**
     * Passes a listener that finishes the activity when the user chooses to update Play services.
     */
    private boolean checkGoogleMaps() {
        GooglePlayCheckListener listener = new GooglePlayCheckListener() {

            @Override
            public final void onUpdateButtonClicked() {
                finish();
            }
        };

        return Util.checkGoogleMaps(this, 0, listener);
    }

    /**
     * The flag is stored in the AlertConfiguration preferences, so the dialog shows once until
     * those preferences are cleared, across activity instances.
     */
    private void showMessageOnce(int id, String recordVar) {
        SharedPreferences settings = getSharedPreferences("AlertConfiguration",
                Context.MODE_PRIVATE);
        boolean displayed = settings.getBoolean(recordVar, false);
        if (!displayed) {
            showDialog(id);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(recordVar, true);
            editor.commit();
        }
    }

    private void adviseSaftnetUnavailable() {
        showMessageOnce(GCM_NOT_AVAILABLE_DIALOG, "unavailableMessageDisplayed");
    }

    private void showPrefsDialog() {
        UnitPrefsDialog dialog = new UnitPrefsDialog();
        dialog.show(getSupportFragmentManager(), "unit_prefs_dialog_popup");
    }

    /**
     * Saves the mode before opening the dialog. When it closes with a different mode, mode 1 stops
     * the temperature notification service and any other mode starts it; an unchanged mode does
     * nothing.
     */
    private void showNoteBarPrefsDialog() {

        final int previousTempMode = SybeMexApplication.getInstance().getNoteBarTempMode();

        NoteBarPrefsDialog dialog = new NoteBarPrefsDialog();

        // register callback / delegate to close dialog
        dialog.delegate = new DialogDelegate() {
            @Override
            public void dialogClosed() {
                // if changed toggle notification bar...
                if (previousTempMode != SybeMexApplication.getInstance().getNoteBarTempMode()) {
                    if (SybeMexApplication.getInstance().getNoteBarTempMode() == 1) // stop svc
                        stopService(new Intent(getBaseContext(), NotificationTempService.class));
                    else
                        startService(new Intent(getBaseContext(), NotificationTempService.class));
                }
            }
        };

        dialog.show(getSupportFragmentManager(), "note_bar_prefs_dialog_popup");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Each id gets a title and message dialog from Util. An unknown id returns null, which the
        // legacy dialog framework does not show.
        switch (id) {
            case NO_CONNECTION_DIALOG:
                dialog = Util.createMessageDialog(this, R.string.noInternetAccess,
                        R.string.cannotConnectToInternet);
                break;
            case LOCATION_NOT_SERVICEABLE_DIALOG:
                dialog = Util.createMessageDialog(this, R.string.limitedData,
                        R.string.locNotSvcable);
                break;
            case GCM_NOT_AVAILABLE_DIALOG:
                dialog = Util.createMessageDialog(this, R.string.saftnet, R.string.gcmNotAvailable);
                break;
            case SAFTNET_NOT_AVAILABLE_DIALOG:
                dialog = Util.createMessageDialog(this, R.string.saftnetNotAvailableCaption,
                        R.string.saftnetNotAvailable);
                break;
            case ALERTS_SERVER_ERROR_DIALOG:
                dialog = Util
                        .createMessageDialog(this, R.string.connectionError,
                                R.string.alertsServerError);
                break;
            case GOOGLE_PLAY_SERVICES_NOT_AVAIL:
                dialog = Util.createMessageDialog(this, R.string.googlePlayNotAvailable,
                        R.string.googlePlayNotAvailableDetails);
                break;
            case UPLOAD_FAILED_DIALOG:
                dialog = Util.createMessageDialog(this, R.string.uploadFailed,
                        R.string.uploadFailedMessage);
                break;
            case LOCATION_CHECK_FAILED_DIALOG:
                dialog = Util.createMessageDialog(this, R.string.locationCheckFailed,
                        R.string.locationCheckFailedMessage);
                break;
            case ALERT_DATA_FAILED_DIALOG:
                dialog = Util.createMessageDialog(this, R.string.alertDataFailed,
                        R.string.alertDataFailedMessage);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Applies only to a chosen location. An unknown or US country clears the flag; another country
     * shows the limited-data dialog once until the flag is cleared.
     */
    private void checkForAvailability() {
        if (!app.isUsingCurrentLocation()) {
            String country = app.getCountry();
            if (country == null || country.equalsIgnoreCase("US")) {
                showedLocationWarning = false;
                return;
            }

            if (!showedLocationWarning) {
                showDialog(LOCATION_NOT_SERVICEABLE_DIALOG);
                showedLocationWarning = true;
            }
        }
    }

    /**
     * Same rule as the country version, using the coordinate box: a null location changes nothing,
     * and a location inside the box clears the flag.
     */
    private void checkForAvailability(Location location) {
        if (location == null)
            return;

        if (isInDataRegion(location)) {
            showedLocationWarning = false;
            return;
        }

        if (!showedLocationWarning) {
            showDialog(LOCATION_NOT_SERVICEABLE_DIALOG);
            showedLocationWarning = true;
        }
    }

    static void logWarning(Exception ex) {
        Logger.wLog(TAG, ex.toString());
    }

    private void checkForCrashes() {
        String value = getString(R.string.hockeyAppMode);
        if (value.equals("full") || value.equals("crashesOnly")) {
            String appId = getString(R.string.hockeyAppId);
        }
    }

    /**
     * Registers for updates only when the update mode resource is "full".
     */
    private void checkForUpdates() {
        if (getString(R.string.hockeyAppMode).equals("full")) {
            UpdateManager.register(this, getString(R.string.hockeyAppId));
        }
    }

    /**
     * Stores the intent's tabSwitchCookie (0 if absent) in the preferences, then turns the tab
     * name into a TabType. A missing or unknown name returns null instead of throwing.
     */
    private TabType getRequestedTab(Intent intent) {
        String typeName = intent.getStringExtra("tab");

        if (null == typeName)
            return null;

        SharedPreferences prefs = getSharedPreferences("AlertConfiguration", MODE_PRIVATE);
        int oldStamp = prefs.getInt("lastTabSwitchCookie", 0);
        int newStamp = intent.getIntExtra("tabSwitchCookie", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastTabSwitchCookie", newStamp);
        editor.commit();

        try {
            return TabType.valueOf(typeName);
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    /**
     * Each call builds a new adapter and registers it for tab requests. Without saved state the
     * sidebar is created and added under its simple class name once, and later calls only swap its
     * adapter. With saved state the fragment manager has already restored the sidebar, so it is
     * looked up by that tag.
     */
    protected void createPages(Bundle savedInstanceState) {
        navItemAdapter = displayMode.createNavAdapter();
        app.setTabRequestHandler(navItemAdapter);

        if (null == savedInstanceState) {
            if (null == sidebar) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                sidebar = new NavigationSidebar();
                sidebar.setNavItemAdapter(navItemAdapter);
                trans.replace(R.id.menu_frame, sidebar, NavigationSidebar.class.getSimpleName());
                trans.commit();
            } else {
                sidebar.setNavItemAdapter(navItemAdapter);
            }
        } else {
            FragmentManager manager = getSupportFragmentManager();
            NavigationSidebar fragment = (NavigationSidebar)manager
                    .findFragmentByTag(NavigationSidebar.class.getSimpleName());
            fragment.setNavItemAdapter(navItemAdapter);
        }
    }

    /**
     * Maps the tab extra to a page. Web and external-web both open dataURL in an in-app
     * TabletWebView, the two RSS types go through showRSSArticlePage, content submission is
     * ignored and any other name shows home. With no tab name nothing is shown.
     */
    private void showDeepLinkPage() {
        // handle deep link here...
        Intent intent = getIntent();
        String tabName = intent.getStringExtra("tab");
        String dataId = intent.getStringExtra("dataID");
        String dataUrl = intent.getStringExtra("dataURL");
        Bundle args = new Bundle();
        if (null == tabName)
            return;

        if (tabName.equals(TabType.STD_FORECAST.toString()))
            showPage(BSForecastFragment.class, "Forecast", null);
        else if (tabName.equals(TabType.STD_MAP.toString()))
            showPage(BSMapFragment.class, "Map", null);
        else if (tabName.equals(TabType.STD_WEB.toString())) {
            args.putString("url", dataUrl);
            showWebPage(args, null);
        } else if (tabName.equals(TabType.STD_EXTWEB.toString())) {
            args.putString("url", dataUrl);
            showWebPage(args, null);
        } else if (tabName.equals(TabType.STD_RSS.toString()))
            showRSSArticlePage(dataUrl, dataId);
        else if (tabName.equals(TabType.STD_RSS_ARTICLE.toString()))
            showRSSArticlePage(dataUrl, dataId);
        else if (tabName.equals(TabType.STD_UGC.toString()))
            return;
        else if (tabName.equals(TabType.STD_ALERTS.toString()))
            showPage(BSAlertsInboxFragment.class, "Alerts", null);
        else
            showPage(TabletHomePage.class, "Home", null);

    }

    /**
     * Arguments carry the page position; RSS article pages also get their feed id and item 1. The
     * page adds its own values through getBundle. A fragment class is preferred, and the intent
     * handler, with the same arguments, is only a fallback.
     */
    private void showPage(int pageId, NavTab page) {
        Bundle args = new Bundle();
        args.putInt("page_id", pageId);
        if (page instanceof RSSArticlePage) {
            RSSArticlePage articlePage = (RSSArticlePage)page;
            args.putLong("feed", articlePage.feed._id);
            args.putLong("item", 1L);
        }
        page.getBundle(args);

        Class<? extends Fragment> fragClass = displayMode.getFragmentClass(page.getType());
        if (null != fragClass)
            showPage(fragClass, page.getTitle(), args);
        else {
            IntentHandler handler = displayMode.getIntentHandler(page.getType());
            if (null != handler)
                startActivity(handler.createIntent(args));
        }
    }

    @Override
    public void showWebPage(Bundle args, String title) {
        // The title may be null; showPage then uses the app name.
        showPage(TabletWebView.class, title, args);
    }

    @Override
    public void showTwitterPage(Bundle args, String title) {
        showPage(TabletTwitterView.class, title, args);
    }

    /**
     * Looks the feed up by dataID in the configuration's feed map. A deep-linked article carries
     * item -1 and its dataURL, where menu-opened article pages carry item 1.
     */
    public void showRSSArticlePage(String dataURL, String dataID) {
        SybeMexConfig config = SybeMexApplication.getInstance().config;
        Feed feed = config.feed_map.get(dataID);
        // a feed the config does not have falls to Home, as other links the app cannot show do
        if (null == feed) {
            showPage(TabletHomePage.class, "Home", null);
            return;
        }
        Bundle args = new Bundle();
        args.putLong("feed", feed._id);
        args.putString("dataURL", dataURL);
        args.putLong("item", -1L);

        Bundle activityArgs = new Bundle();
        activityArgs.putBundle("fragmentArgs", args);

        // as the side menu's feed pages do (getFragmentClass), so that a push's new article is there
        FeedService.refresh(this);
        showPage(TabletArticlesViewPager.class, "", args);
    }

    @Override
    public void showCategoriesPage(Bundle args, String title) {
        showPage(TabletCategories.class, title, args);
    }

    @Override
    public void showArticlePage(Bundle args, String title) {
        showPage(TabletArticlesViewPager.class, title, args);
    }

    /**
     * Always pushes, and uses the simple class name as the tag. The fragment manager therefore
     * keeps at most one fragment per page class, and different arguments reach the same instance.
     */
    public boolean showPage(Class<? extends Fragment> clazz, String title, Bundle args) {
        return showPage(clazz.getName(), clazz.getSimpleName(), title, args, true);
    }

    /**
     * With push, asking for the view already showing returns true at once. Otherwise any equal
     * older entry moves to the top of the history. popPage passes push false so the history it has
     * just trimmed is left alone.
     */
    private boolean showPage(String className, String tag, String title, Bundle args, boolean push) {
        BackStackItem newView = new BackStackItem(className, tag, title, args);
        if (push) {
            if (newView.equals(currentView))
                return true;

            backStack.remove(newView);
            backStack.add(newView);
        }

        currentView = newView;

        // On phones only web pages may follow the sensor; every other page is held in a fixed
        // orientation.
        if (!getResources().getBoolean(R.bool.tablet_mode)) {
            if (!className.contains("Web")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // An already added fragment is kept as it is, except for pages that
        // always get a new instance.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (className.contains("RSSArticleView") || className.contains("TabletCategories")
                || fragment == null || !fragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.view_frame);
            if (currentFragment != null)
                ft.detach(currentFragment);

            // A found but detached fragment is reattached as is. RSSArticleView and
            // TabletCategories always get a new instance added under the same tag.
            // commitAllowingStateLoss lets this run even after the state has been saved.
            if (!className.contains("RSSArticleView") && !className.contains("TabletCategories")
                    && fragment != null) {
                ft.attach(fragment);
            } else {
                try {
                    fragment = Fragment.instantiate(this, className);
                } catch (Fragment.InstantiationException ex) {
                    Logger.eLog(TAG, ex.getMessage(), ex);
                    return false;
                }
                // An empty bundle is set so the arguments can be merged into getArguments below.
                fragment.setArguments(new Bundle());
                ft.add(R.id.view_frame, fragment, tag);
            }

            ft.commitAllowingStateLoss();
        }

        invalidateOptionsMenu();
        // Arguments are merged into the fragment's existing bundle, so keys from an earlier
        // showing stay unless overwritten. Fragments that implement PageRefresh reload for the new
        // arguments.
        if (null != args) {
            fragment.getArguments().putAll(args);
            if (fragment instanceof PageRefresh) {
                ((PageRefresh)fragment).refresh();
            }
        }
        // A null title becomes the app name. The text is set with two leading spaces on the custom
        // title view.
        if (null == title)
            title = getString(R.string.app_name);
        getSupportActionBar().setCustomView(R.layout.action_bar_title_layout);
        TextView tv = (TextView)findViewById(R.id.action_bar_title);
        if (tv != null)
            tv.setText("  " + title);


        // check if using interstitial ad
        // if it is then we should prepare it here...
        String interstitialAdId = RCValues.getInstance().getInterstitialAdId();
        if ((null == mInterstitialAd) && (!interstitialAdId.isEmpty())) {
            // create the interstitial ad
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(interstitialAdId);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad shows as soon as it loads, over whatever page is current.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d(TAG, "The interstitial wasn't loaded yet.");
                    }
                }

                @Override
                public void onAdFailedToLoad(int error) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdLeftApplication() {
                }
            });
        }

        // if we need to, load an interstitial ad (there is none without an ad id)
        // check settings
        if (null == mInterstitialAd)
            return true;
        // Time-based: with a frequency of 60, a request 90 seconds after the last one loads an ad
        // and resets the time. View-based: with a frequency of 3 the counter goes 0, 1, 2, 3
        // across views, and the fourth view loads an ad and resets it, so one ad per four views.
        if (RCValues.getInstance().isInterstitialAdFrequencyTimeBased()) {
            Date currentTime = new Date();
            long timeSinceLastAd = currentTime.getTime() - lastInterstitialAdView.getTime();
            long secondsSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(timeSinceLastAd);

            if (secondsSinceLastAd >= RCValues.getInstance().getInterstitialAdFrequency() || RCValues.getInstance().firstInterstitialRequest) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                lastInterstitialAdView = currentTime;
                RCValues.getInstance().firstInterstitialRequest = false;
            }
        } else if (RCValues.getInstance().isInterstitialAdFrequencyViewBased()) {
            if (interstitialViewAttemptCount >= RCValues.getInstance().getInterstitialAdFrequency()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
                interstitialViewAttemptCount = 0;
            }
            else
                interstitialViewAttemptCount++;
        }

        return true;
    }

    /**
     * Needs at least two entries. It drops the top and shows the one below without pushing, so
     * [Home, Map, Web] becomes [Home, Map] showing Map. With one entry it returns false and
     * onBackPressed goes on to finish.
     */
    private boolean popPage() {
        int tailIndex = backStack.size();
        if (tailIndex <= 1)
            return false;

        BackStackItem nextUp = backStack.get(tailIndex - 2);
        backStack.remove(tailIndex - 1);
        showPage(nextUp.className, nextUp.tag, nextUp.title, nextUp.arguments, false);

        return true;
    }

    /**
     * Any pending hide is cancelled first, so only the latest selection's 500 ms delay applies.
     */
    private void scheduleHideMenu() {
        handler.removeCallbacks(hideMenuTask);
        handler.postDelayed(hideMenuTask, 500);
    }

    private void hideMenu() {
        if (slidingMenu.isMenuShowing())
            slidingMenu.toggle();
    }

    /**
     * Gives the fragment in the content frame the first chance to handle Back, for example to step
     * back inside itself; only OnBackPressedListener fragments can.
     */
    private boolean stepCurrentViewFragmentBack() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.view_frame);
        if (f instanceof OnBackPressedListener)
            return ((OnBackPressedListener)f).onBackPressed();

        return false;
    }

    /**
     * If the fragment does not handle it, the home button opens or closes the side menu.
     */
    private void onHomeButtonPressed() {
        boolean result = stepCurrentViewFragmentBack();
        if (!result)
            slidingMenu.toggle();
    }

    /**
     * Order: the fragment's own back step, then the page history, then finishing the activity and
     * exiting the process.
     */
    @Override
    public void onBackPressed() {
        boolean result = stepCurrentViewFragmentBack();
        if (result)
            return;

        result = popPage();
        if (result)
            return;

        finish(); // Can't go back anymore, so finish the activity.
        System.exit(0);
    }

    /**
     * The web page opens as a dialog fragment tagged "www", outside the page history, with the
     * title and url set as its arguments.
     */
    private void showWebViewDialog(int titleId, String url) {
        TabletWebView newFragment = new TabletWebView();
        Bundle args = new Bundle();
        args.putString("title", getString(titleId));
        args.putString("url", url);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "www");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The history and current view are saved only when a view exists, with the save time used
        // for onResume's one-hour check. The cookie is always saved for the check in onCreate.
        super.onSaveInstanceState(outState);
        if (null != currentView) {
            outState.putParcelable("currentView", currentView);
            outState.putParcelableArrayList("backStack", backStack);
            outState.putLong("viewSaveTime", System.currentTimeMillis());
        }

        outState.putInt("cookie", cookie);
    }
}
