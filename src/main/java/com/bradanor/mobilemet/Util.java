/*
 * Static helpers the screens call directly, plus the small interfaces and value types they share.
 * Temperatures are formatted through UnitsConversion, either directly or via MetarWrapper, which
 * reads a METAR report. Ads are resolved from the "adUnitN" keys of a page's argument Bundle
 * before an AdView is put into the layout's adContainer. The two config fetchers share one
 * download routine that writes an app-private file and then records the time in the "settings"
 * preferences. The nested Json class reads UI-config fields and turns image names into paths that
 * load_bitmap_from_filepath can decode.
 */
package com.bradanor.mobilemet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.webapi.BaronTextProducts;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.MapsInitializer;
import com.google.gson.JsonObject;
import com.tennesseevalleynow.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Static helpers of the app (tasks, analytics, dialogs, ads, downloads, formatting) and the small
 * types its screens share.
 */
public final class Util {
    private static final String TAG = "BaronWx:Util";

    /**
     * No instances are made; every member is static or a nested type.
     */
    private Util() {
    }

    // -------------------------------------------------------------
    // Shared types

    /** An entry of the navigation menu. */
    public interface NavTab {
        /**
         * Fills the Bundle it is given rather than returning one, so callers pass a fresh or
         * reusable Bundle in.
         */
        void getBundle(Bundle bundle);
        String getIconName();
        String getTitle();
        String getMenuTitle();
        SybeMexApplication.TabType getType();
    }

    /** A page that consumes the back key; returns true when it did. */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /** A page that reloads after new arguments were merged into it. */
    public interface PageRefresh {
        void refresh();
    }

    /** The host activity that opens the pages asked for by tiles. */
    public interface PageRequestHandler {
        void showWebPage(Bundle args, String title);
        void showTwitterPage(Bundle args, String title);
        void showCategoriesPage(Bundle args, String title);
        void showArticlePage(Bundle args, String title);
    }

    public interface GooglePlayCheckListener {
        void onUpdateButtonClicked();
    }

    /** A hold on a shared resource, given back with release(). */
    public interface Reservation {
        void release();
    }

    /** Formats values for one measurement system. */
    public interface UnitsConversion {
        /** A temperature in degrees Celsius as whole degrees followed by the unit letter, e.g. "72F". */
        String temperature(double celsius);
    }

    /**
     * Converts with F = C × 9 / 5 + 32, then rounds to the nearest whole degree; for 22.2 °C,
     * 71.96 rounds to 72 and gives "72F".
     */
    public static final UnitsConversion ENGLISH_UNITS_CONVERSION = new UnitsConversion() {
        @Override
        public String temperature(double celsius) {
            return String.format(Locale.US, "%dF", Math.round(celsius * 9 / 5 + 32));
        }
    };

    /**
     * Only rounds the Celsius value, so -0.5 gives Math.round(-0.5) = 0 and "0C", while 21.6 gives
     * "22C".
     */
    public static final UnitsConversion METRIC_UNITS_CONVERSION = new UnitsConversion() {
        @Override
        public String temperature(double celsius) {
            return String.format(Locale.US, "%dC", Math.round(celsius));
        }
    };

    /** Told which activity is in front; nothing here shows progress. */
    public static class ProgressBarManager {
        public void setActivity(Activity activity) {
        }
    }

    /** An executor and how many tasks may run on it at once; nothing here reads them. */
    public static class TaskGate {
        public TaskGate(ScheduledThreadPoolExecutor executor, int limit) {
        }
    }

    /** The current conditions of a METAR report, in the given units and local time. */
    public static class MetarWrapper {
        /**
         * The report's temperature is taken to be in Celsius and is passed straight to the units
         * formatter.
         */
        private final BaronTextProducts.Metar.Report report;
        private final UnitsConversion units;
        private final Calendar calendar;

        public MetarWrapper(BaronTextProducts.Metar.Report report, UnitsConversion units, Calendar calendar) {
            this.report = report;
            this.units = units;
            this.calendar = calendar;
        }

        public String getTemperature() {
            // The formatting (F or C, rounding) comes entirely from the UnitsConversion chosen at
            // construction.
            return units.temperature(report.temperature.value);
        }

        public String getWeather() {
            return report.weather_code.text;
        }

        public int getWeatherCode() {
            return report.weather_code.value;
        }

        public WeatherImageLookupTable.WeatherImageIds getWeatherImages() {
            // Looks the images up by the report's numeric weather code, so the text from
            // getWeather plays no part in the choice of icons.
            return WeatherImageLookupTable.get(getWeatherCode());
        }

        public boolean getDaylight() {
            return report.daylight;
        }
    }

    // -------------------------------------------------------------
    // Tasks

    @SafeVarargs
    public static <Params, Progress, Result> void executeTask(Executor executor, AsyncTask<Params, Progress, Result> task, Params... params) {
        // executeOnExecutor runs the task on the given executor instead of AsyncTask's default
        // serial one; as with any AsyncTask, a task instance can only be started once.
        task.executeOnExecutor(executor, params);
    }

    // -------------------------------------------------------------
    // Analytics

    public static void logEvent(Context context, String event) {
        FlurryAgent.logEvent(event);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    public static void logPageView(Context context, Object page) {
        // Delegates with no url, so the screen name is just the page's class name.
        logPageView(context, page, null);
    }

    /** Sends a screen view named after the page's class, followed by the url when there is one. */
    public static void logPageView(Context context, Object page, String url) {
        // The simple class name of an anonymous class is empty, so such a page would be logged
        // under a blank or ": url" name.
        String name = page.getClass().getSimpleName();
        // The application context must be a SybeMexApplication; any other Application makes this
        // cast throw ClassCastException.
        Tracker tracker = ((SybeMexApplication) context.getApplicationContext()).getDefaultTracker();
        // With a page class such as a web page fragment and a url, the name becomes "<ClassName>:
        // <url>". The name stays set on the tracker, so later hits on it carry it too.
        tracker.setScreenName(url != null ? name + ": " + url : name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // -------------------------------------------------------------
    // Dialogs and menu actions

    public static Dialog createMessageDialog(Activity activity, int titleRes, int messageRes) {
        // A null click listener for OK just lets the dialog dismiss itself.
        return new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * True when the maps can be used. Otherwise shows why, with a button that opens the store
     * page of Google Play services and then tells the listener.
     */
    public static boolean checkGoogleMaps(final Activity activity, final int requestCode, final GooglePlayCheckListener listener) {
        // A result of 0 is the success status of Google Play services; any other code means the
        // maps cannot be set up, and the dialog below is shown instead.
        if (MapsInitializer.initialize(activity) == 0)
            return true;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.googlePlayNotAvailable)
                .setMessage(R.string.googlePlayNotAvailableDetails)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // requestCode comes back to the activity's onActivityResult once the
                            // store screen closes, so the caller can check the maps again there.
                            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.android.gms")), requestCode);
                        } catch (ActivityNotFoundException e) {
                            // A device with no store app only logs here; the listener is still
                            // told below.
                            Logger.eLog(TAG, "No store app", e);
                        }
                        // Runs whether or not the store could be opened.
                        listener.onUpdateButtonClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Returns before the user answers, since the dialog is non-blocking; the outcome reaches
        // the caller only through the listener or onActivityResult.
        return false;
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The store link is built from this app's own package name, so each build shares its own
        // listing.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    /** Opens an e-mail to support with the app and device versions in the subject. */
    public static void emailSupport(Activity activity) {
        // Stays empty if the package lookup fails, and the subject then has a blank where the
        // version would be.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.eLog(TAG, "No package info", e);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", activity.getString(R.string.supportEmail), null));
        // The subject reads "<app name> <version> (Android <release>, <manufacturer> <model>)".
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, "%s %s (Android %s, %s %s)",
                activity.getString(R.string.app_name), version, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL));
        activity.startActivity(Intent.createChooser(intent, "Send e-mail"));
    }

    // -------------------------------------------------------------
    // Ads

    public static void setupAd(Fragment fragment, View root) {
        // Index 0 selects the page's "adUnit1" slot.
        setupAd(fragment, root, 0);
    }

    /** Puts the page's ad unit number index + 1 (argument "adUnitN") into the root's ad container. */
    public static void setupAd(Fragment fragment, View root, int index) {
        Bundle args = fragment.getArguments();
        // Index 0 reads "adUnit1" and index 1 reads "adUnit2". Missing arguments or a missing key
        // leave unit null, and addAd then does nothing.
        String unit = args != null ? args.getString(String.format(Locale.US, "adUnit%d", index + 1)) : null;
        addAd(fragment.getActivity(), (ViewGroup) root.findViewById(R.id.adContainer), unit, false);
    }

    /** Puts ad unit number index + 1 of the page pageId into the activity's ad container. */
    public static void setupAd(Activity activity, int pageId, int index, boolean leaderboard) {
        // An unknown pageId quietly shows no ad.
        SybeMexConfig.Page page = SybeMexApplication.getInstance().config.getPage(pageId);
        if (page == null)
            return;
        Bundle args = new Bundle();
        // The page writes its configured values into args, the same Bundle form that pages receive
        // as fragment arguments, so the "adUnitN" keys are read the same way.
        page.getBundle(args);
        addAd(activity, (ViewGroup) activity.findViewById(R.id.adContainer),
                args.getString(String.format(Locale.US, "adUnit%d", index + 1)), leaderboard);
    }

    private static void addAd(Context context, ViewGroup container, String unit, boolean leaderboard) {
        // "none" is the config's placeholder for a slot without an ad.
        if (container == null || unit == null || unit.equals("none"))
            return;
        AdView adView = new AdView(context);
        adView.setAdSize(leaderboard ? AdSize.LEADERBOARD : AdSize.BANNER);
        adView.setAdUnitId(unit);
        // Clearing first means a repeated setup replaces the old ad instead of stacking a second
        // one.
        container.removeAllViews();
        container.addView(adView);
        // The ad is requested only after the view is in the container.
        adView.loadAd(new AdRequest.Builder().build());
    }

    // -------------------------------------------------------------
    // Formatting

    public static String formatArticle(String title, String author, String content) {
        // The title and author are HTML-escaped, but content is inserted as raw HTML. A null title
        // gives an empty heading, and a null author leaves out the author block altogether.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>"
                + "<h3>" + TextUtils.htmlEncode(title != null ? title : "") + "</h3>"
                + (author != null ? "<div id=\"author\">" + TextUtils.htmlEncode(author) + "</div>" : "")
                + (content != null ? content : "")
                + "</body></html>";
    }

    public static Calendar getLocalCalendar(String timeZone) {
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a bad zone
        // name gives GMT times rather than an error.
        return Calendar.getInstance(TimeZone.getTimeZone(timeZone));
    }

    public static String timeStr(Calendar calendar, boolean twelveHour, boolean seconds) {
        // The pattern is "h:mm a" or "HH:mm", with ":ss" added when seconds is set; 13:05 prints
        // as "1:05 PM" in twelve-hour form and "13:05" otherwise.
        SimpleDateFormat format = new SimpleDateFormat((twelveHour ? "h:mm" : "HH:mm") + (seconds ? ":ss" : "")
                + (twelveHour ? " a" : ""), Locale.US);
        // Formats in the calendar's own zone rather than the device's default, so the time shown
        // matches that calendar.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Expects a whole values() array of one enum, so each ordinal is a valid index. A partial
     * array would leave null gaps or throw ArrayIndexOutOfBoundsException.
     */
    public static String[] getNames(Enum<?>[] values) {
        String[] names = new String[values.length];
        for (Enum<?> value : values)
            names[value.ordinal()] = value.name();
        return names;
    }

    public static void setIconImage(ImageView view, int resId) {
        view.setImageResource(resId);
    }

    // -------------------------------------------------------------
    // Remote config files

    public static void fetchRemoteUIConfigFile(Context context, String url, String fileName, String key) throws IOException {
        // Both config kinds use the same download and timestamp logic; only the caller's url, file
        // name and key differ.
        fetchRemoteFile(context, url, fileName, key);
    }

    public static void fetchRemoteProductConfigFile(Context context, String url, String fileName, String key) throws IOException {
        fetchRemoteFile(context, url, fileName, key);
    }

    /**
     * Downloads url into the app's file fileName and records the time in "settings" as
     * key + ".LastUpdate". A failed download leaves no file behind.
     */
    private static void fetchRemoteFile(Context context, String url, String fileName, String key) throws IOException {
        // The connection is made lazily, when the response code is first asked for.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(String.format(Locale.US, "HTTP %d for %s", connection.getResponseCode(), url));
            InputStream in = connection.getInputStream();
            // MODE_PRIVATE truncates any existing file, so the old copy is overwritten as the new
            // bytes arrive.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                // Both streams are closed even when the copy fails partway; the output is closed
                // first so its bytes are flushed.
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Removes the partial file and also any copy from an earlier fetch, so a failure
            // leaves no file at all, as the method comment states.
            context.deleteFile(fileName);
            throw e;
        } finally {
            connection.disconnect();
        }
        // Reached only after a full download, because every IOException is rethrown above.
        // commit() writes synchronously, so the time is stored before the method returns.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong(key + ".LastUpdate", System.currentTimeMillis()).commit();
    }

    // -------------------------------------------------------------
    // Config JSON

    /**
     * Field access on the UI config. A missing required field throws IllegalArgumentException.
     * Image names resolve through SybeMexConfig.imagePathForFilename; a landscape image is the
     * name with "landscape_" in front.
     */
    public static class Json {

        public static String get_required_string(JsonObject object, String key) {
            // A key that is present but holds JSON null counts as missing.
            if (!object.has(key) || object.get(key).isJsonNull())
                throw new IllegalArgumentException("missing " + key);
            // A number or boolean value comes back as its text form, such as "3" or "true".
            return object.get(key).getAsString();
        }

        public static String get_optional_string(JsonObject object, String key, String def) {
            if (!object.has(key) || object.get(key).isJsonNull())
                return def;
            // As in the required getter, JSON null and an absent key both give the default.
            return object.get(key).getAsString();
        }

        public static String get_optional_icon_resource(Context context, JsonObject object, String key, String defName) {
            // Returns null only when the key is absent and defName is also null; otherwise the
            // name goes through imagePathForFilename.
            String name = get_optional_string(object, key, defName);
            return name != null ? SybeMexConfig.imagePathForFilename(name, context) : null;
        }

        public static String get_optional_landscape_icon_resource(Context context, JsonObject object, String key, String defName) {
            // Here defName is used as it is, without the "landscape_" prefix, because
            // get_optional_landscape_string adds the prefix only to a configured value.
            String name = get_optional_landscape_string(object, key, defName);
            return name != null ? SybeMexConfig.imagePathForFilename(name, context) : null;
        }

        public static String get_optional_landscape_string(JsonObject object, String key, String def) {
            String name = get_optional_string(object, key, null);
            // A configured "radar" becomes "landscape_radar"; an absent key returns def unchanged.
            return name != null ? "landscape_" + name : def;
        }

        public static String get_required_icon_resource(Context context, JsonObject object, String key) {
            return SybeMexConfig.imagePathForFilename(get_required_string(object, key), context);
        }

        public static String get_required_landscape_icon_resource(Context context, JsonObject object, String key) {
            // The prefix is added before the path lookup, so the landscape variant must exist
            // under that prefixed name.
            return SybeMexConfig.imagePathForFilename("landscape_" + get_required_string(object, key), context);
        }

        /** "quarter", "half" or "full" in the key "size"; half when absent. */
        public static SybeMexConfig.HomePage.Tile.TileSize get_optional_size(JsonObject object) {
            String size = get_optional_string(object, "size", "half");
            // "Quarter" becomes QUARTER; a value that names no TileSize makes valueOf throw
            // IllegalArgumentException.
            return SybeMexConfig.HomePage.Tile.TileSize.valueOf(size.toUpperCase(Locale.US));
        }

        public static SybeMexConfig.HomePage.AdTile.AdTileSize get_required_ad_size(JsonObject object, String key) {
            // Case is ignored in the same way as for tile sizes, and an unknown value throws
            // IllegalArgumentException.
            return SybeMexConfig.HomePage.AdTile.AdTileSize.valueOf(get_required_string(object, key).toUpperCase(Locale.US));
        }

        public static int get_optional_color(JsonObject object, String key, int def) {
            String color = get_optional_string(object, key, null);
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name, and throws
            // IllegalArgumentException on anything else.
            return color != null ? Color.parseColor(color) : def;
        }

        /**
         * Decodes an image path made by the icon getters: an android.resource URI of a bundled
         * drawable, or an entry of the UI config archive. Null when there is no such image.
         */
        public static Bitmap load_bitmap_from_filepath(String path, Context context) {
            if (path == null)
                return null;
            if (path.startsWith("android.resource://")) {
                // The last path segment must be the numeric resource id; a non-numeric segment
                // throws NumberFormatException.
                int resId = Integer.parseInt(Uri.parse(path).getLastPathSegment());
                // BitmapFactory returns null for data it cannot decode, so null also covers a
                // resource that is not an image.
                return resId != 0 ? BitmapFactory.decodeResource(context.getResources(), resId) : null;
            }
            InputStream in = SybeMexConfig.inputStreamForArchivedFile(path, context);
            // Null means the archive has no entry for this path.
            if (in == null)
                return null;
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // A failure to close is only logged, so a bitmap that decoded correctly is
                    // still returned.
                    Logger.eLog(TAG, "Closing " + path, e);
                }
            }
        }
    }
}
