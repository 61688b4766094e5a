package com.bradanor.mobilemet.views.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.LandingPageActivity;
import com.bradanor.mobilemet.activities.WidgetConfigActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.WidgetUpdateTimer;
import com.bradanor.mobilemet.utils.weather.WeatherDataProvider;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.mobilemet.utils.weather.WeatherWidgetProvider;
import com.tennesseevalleynow.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Represents a weather widget that shows current conditions, either for a configured location or for the
 * user's current location.
 */
public class WeatherWidget implements WeatherWidgetReverseGeocoderListener
{
    private final AppWidgetManager appWidgetManager;
    private final SharedPreferences preferences;
    private boolean closed = false;
    private String locationId;
    private double latitude;
    private double longitude;
    private String locationName;
    private final int widgetId; // The id of this widget, distinct for each instance of a widget in the user's widget list
    private Bitmap background;
    private RemoteViews remoteViews;
    private SybeMexApplication application;
    private ScheduledThreadPoolExecutor executor;
    private ContentResolver contentResolver;

    private boolean useCurrentLocation = false; // If true, we are updating the widget with the conditions at the user's current location
    private int currentLocationWidgetId; // The id of the widget which is pointing to the user's current location
    private int backgroundColor = WidgetConfigActivity.INITIAL_COLOR;
    private boolean updated = false; // Set to true when the widget has been updated, reset back to false before the batch update begins - used to detect (and remove) widgets that have been deleted
    private Date lastUpdate = null; // Record the time we last successfully received conditions for a widget. The "loading" indicator replaces the conditions only when no reading was received for 2 hours.
    private static boolean initialized;

    /**
     * Column positions follow the declaration order of WeatherDataProvider.WxCols, so the query
     * must return its columns in that order.
     */
    private final static int timeZoneIndex = WeatherDataProvider.WxCols.tz.ordinal();
    private final static int temperatureIndex = WeatherDataProvider.WxCols.tmp.ordinal();
    private final static int weatherDescIndex = WeatherDataProvider.WxCols.wxdesc.ordinal();
    private final static int weatherCodeIndex = WeatherDataProvider.WxCols.wxcode.ordinal();
    private final static int dayIndex = WeatherDataProvider.WxCols.day.ordinal();

    private final DateFormat timeFormat = SimpleDateFormat.getTimeInstance(
        SimpleDateFormat.MEDIUM,
        Locale.getDefault());

    /**
     * One instance per widget id. Entries are removed only through close() and updateAll().
     */
    private static HashMap<Integer, WeatherWidget> instances = new HashMap<Integer, WeatherWidget>();

    private WeatherWidget(Context context, int widgetId, AppWidgetManager awm)
    {
        this.appWidgetManager = awm;
        this.widgetId = widgetId;
        preferences = context.getSharedPreferences("WeatherWidget", Context.MODE_PRIVATE);

        // Retrieve the saved preferences for this widget (initially the locationId will not be set, but these values will be updated when the user configures the widget)
        String id = String.valueOf(this.widgetId);
        locationId = preferences.getString("ID" + id, null);
        // Coordinates are stored as integer millionths of a degree: a saved 34730369 reads back as
        // 34.730369. Missing keys give a null location id (not configured, so update() skips the
        // widget) and coordinates of 0,0.
        latitude = 0.000001 * preferences.getInt("lat" + id, 0);
        longitude = 0.000001 * preferences.getInt("lon" + id, 0);
        locationName = preferences.getString("name" + id, "");
        backgroundColor = preferences.getInt("backgroundColor" + id, WidgetConfigActivity.INITIAL_COLOR);
        currentLocationWidgetId = preferences.getInt("currentLocationWidgetID" + id, 0);

        this.background = createBackground(context);

        application = SybeMexApplication.getInstance();
        executor = application.getExecutor();
        contentResolver = context.getContentResolver();
    }

    /**
     * Set the background color to reflect that selected by the user.
     *
     * @param color
     */
    public void setBackgroundColor(int color)
    {
        // Committed at once, so a later instance for the same widget id draws the same color.
        this.backgroundColor = color;
        SharedPreferences.Editor editor = preferences.edit();
        String id = String.valueOf(widgetId);
        editor.putInt("backgroundColor" + id, color);
        editor.commit();
    }

    /**
     * Save the ID of the widget which is pointing to the user's current location. Typically this would be the widget
     * ID that was most recently (re)configured by the user.
     *
     * @param widgetId
     */
    public void setCurrentLocationWidgetId(int widgetId)
    {
        this.currentLocationWidgetId = widgetId;
        SharedPreferences.Editor editor = preferences.edit();
        String id = String.valueOf(this.widgetId);
        editor.putInt("currentLocationWidgetID" + id, widgetId);
        editor.commit();
    }

    /**
     * Does nothing if the widget already has an instance. Otherwise it registers the widget, runs
     * a first update with the saved preferences and schedules the update alarm.
     */
    private static void activateWidget(Context context, int widgetId, AppWidgetManager appWidgetManager)
    {
        WeatherWidget w = instances.get(widgetId);
        if (w == null)
        {
            Logger.iLog("BaronWx:Widget", String.format("Activating widget %d", widgetId));
            // The provider info is only logged; a null result does not stop activation.
            AppWidgetProviderInfo pi = appWidgetManager.getAppWidgetInfo(widgetId);
            if (pi == null)
                Logger.eLog("BaronWx:Widget", "Widget has no info");
            else
                Logger.iLog("BaronWx:Widget", String.format("Configured update period: %d", pi.updatePeriodMillis));
            w = new WeatherWidget(context, widgetId, appWidgetManager);
            instances.put(widgetId, w);
            w.update(context);
            WidgetUpdateTimer.setAlarm(context);
        }
    }

    /**
     * Updates the location associated with this widget (i.e. the location that the user just configured the widget
     * to display weather information for.)
     *
     * @param context
     * @param widgetId
     * @param locationId
     * @param latitude
     * @param longitude
     * @param location_name
     */
    public static synchronized void setLocationPrefs(Context context, int widgetId, String locationId, double latitude,
                                                     double longitude, String location_name, int typeId)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Creates the instance if needed. Its first update still uses the previously saved
        // location.
        activateWidget(context, widgetId, appWidgetManager);

        WeatherWidget w = instances.get(widgetId);
        if (w != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            w.setBackgroundColor(prefs.getInt("color_2", WidgetConfigActivity.INITIAL_COLOR));
            // A null or empty location id means the widget follows the user's current location,
            // and this widget is recorded as the current-location widget; any other id sets it to
            // that place, and the record is cleared.
            if (locationId == null || locationId.length() == 0)
            {
                w.useCurrentLocation = true;
                w.setCurrentLocationWidgetId(w.widgetId);
            }
            else
            {
                w.useCurrentLocation = false;
                w.setCurrentLocationWidgetId(0);
            }

            // Fields are set before update(), so this refresh already uses the new location.
            w.locationId = locationId;
            w.latitude = latitude;
            w.longitude = longitude;
            w.locationName = location_name;
            w.update(context);

            // Save all of the passed-in parameters
            SharedPreferences.Editor editor = w.preferences.edit();
            String id = String.valueOf(w.widgetId);
            editor.putString("ID" + id, locationId);
            // The cast truncates toward zero to whole millionths: 34.7303699 is stored as
            // 34730369. Values up to ±180 degrees fit in an int.
            editor.putInt("lat" + id, (int) (latitude * 1e6));
            editor.putInt("lon" + id, (int) (longitude * 1e6));
            editor.putString("name" + id, location_name);
            editor.commit();
        }
    }

    /**
     * Close the given set of appwidget ids which correspond to a set of {@link WeatherWidget} which
     * have been deleted from the user's view. This needs to be called when a user removes a weather widget
     * from the home screen.
     *
     * @param context  the context in which the app is running
     * @param widgetIds the ids of a set of {@link WeatherWidget} to remove.
     */
    public static synchronized void close(Context context, int[] widgetIds)
    {
        // Ids without an instance are skipped. The saved preferences for each id are kept.
        for (int id : widgetIds)
        {
            WeatherWidget w = instances.get(id);
            if (w != null)
            {
                w.closed = true;

                instances.remove(id);
            }
        }

    }

    /**
     * Update all weather widgets currently present on the home screen.
     *
     * @param context
     */
    public static synchronized void updateAll(Context context)
    {
        WeatherWidgetProvider.setLastUpdate(new Date());
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, WeatherWidgetProvider.class);
        int[] appWidgetIds = awm.getAppWidgetIds(cn);
        updateAll(context, awm, appWidgetIds);
    }

    public static synchronized void updateAll(Context context, AppWidgetManager appWidgetManager,
                                              int[] appWidgetIds)
    {
        // Set a flag to indicate that each widget has not yet been updated, in order to keep track of which widgets have been deleted by the user and need their state removed

        for (WeatherWidget w : instances.values())
        {
            // Cleared here and set again by update(), so any instance still false after the loop
            // belongs to an id the widget manager no longer reports.
            w.updated = false;
        }

        // Update each of the widgets with the remote data
        if (appWidgetIds.length == 0)
            WidgetUpdateTimer.cancelAlarm(context); // No widgets - stop the alarm
        else
        {
            // A new id is activated, and activation also runs its first update.
            for (int id : appWidgetIds)
            {
                WeatherWidget w = instances.get(id);
                if (w == null)
                    activateWidget(context, id, appWidgetManager);
                else
                    w.update(context);
            }
        }

        // Remove the widgets that were deleted by the user from widget list
        for (Iterator<WeatherWidget> it = instances.values().iterator(); it.hasNext();)
        {
            WeatherWidget w = it.next();
            if (!w.updated)
            {
                // This widget is no longer on the list of active widgets. It has probably been deleted. We need to close the widget.
                w.closed = true;
                // Removed through the iterator because the map is being iterated.
                it.remove();
            }
        }
    }

    private void update(Context context)
    {
        updated = true; // This widget is still alive. updateAll() resets the flag before a batch update and checks it afterwards to detect deletions.
        if (locationId == null)
            return; // The widget has not yet been configured. Do not update it.

        String id = String.valueOf(widgetId);
        // Re-read on every update. Once this widget is marked as the current-location widget, it
        // stays in current-location mode until setLocationPrefs sets it to a place.
        currentLocationWidgetId = preferences.getInt("currentLocationWidgetID" + id, 0);
        if (currentLocationWidgetId == widgetId)
            useCurrentLocation = true;

        if (useCurrentLocation)
        {
            // With no current location, nothing is updated and the widget keeps what it showed.
            // Otherwise conditions load after reverse geocoding, from setReverseGeocodeAddress.
            Location location = WidgetConfigActivity.getCurrentLocation(context);
            currentLocationWidgetId = widgetId;
            if (location != null)
                WeatherWidgetReverseGeocoderManager.getAddressFromLocation(location, context, this);
        }
        else
        {
            loadConditions(context);
        }
    }

    private void loadConditions(final Context context)
    {

        final String requestUrl;
        // Locale.US keeps '.' as the decimal separator whatever the device locale. Six decimals
        // match the stored precision, e.g. lat=34.730369. The current-location request uses -1 in
        // place of a location id.
        if (useCurrentLocation)
            requestUrl = String.format(Locale.US, "%s/-1?lat=%.6f&lon=%.6f",
                WeatherDataProvider.CURRENT_CONDITIONS_URI,
                latitude, longitude);
        else
            requestUrl = String.format(Locale.US, "%s/%s?lat=%.6f&lon=%.6f",
                WeatherDataProvider.CURRENT_CONDITIONS_URI,
                locationId, latitude, longitude);
        // Copied now, so the name shown belongs to this request even if locationName changes
        // before the task ends.
        final String placeName = locationName;

        AsyncTask<Void, Void, Cursor> task = new AsyncTask<Void, Void, Cursor>()
        {
            @Override
            protected final Cursor doInBackground(final Void... args)
            {
                return contentResolver.query(Uri.parse(requestUrl), null, null, null, null);
            }

            @Override
            protected final void onPostExecute(final Cursor cursor)
            {
                try
                {
                    // A fresh RemoteViews is built each time, so every visibility is set
                    // explicitly on each path.
                    remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget);
                    background = createBackground(context);
                    remoteViews.setImageViewBitmap(R.id.background, background);
                    // A null or empty cursor leaves the previous conditions on screen. The loading
                    // state replaces them only when there was never a good reading, or the last
                    // one is at least 120.0 * 60 = 7200 seconds (2 hours) old.
                    if (cursor != null && cursor.moveToFirst())
                    {
                        // Note the time we last received a valid weather reading, if the weather couldn't be updated for a long time, want to show different message than usual to indicate data is stale
                        lastUpdate = new Date();

                        // Have the weather image and text visible - they get hidden when "loading" shows instead
                        remoteViews.setViewVisibility(R.id.weatherDesc, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.temperature, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.weatherIcon, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.placeName, View.VISIBLE);

                        // Weather is available, display it
                        String temperature = cursor.getString(temperatureIndex);
                        String weatherDesc = cursor.getString(weatherDescIndex);
                        int wxCode = cursor.getInt(weatherCodeIndex);
                        boolean isDaytime = (cursor.getInt(dayIndex) != 0);
                        String timeZone = cursor.getString(timeZoneIndex);
                        WeatherImageLookupTable.WeatherImageIds icons = WeatherImageLookupTable.get(wxCode);
                        int res;
                        // Daytime uses the inverse day icon and night the standard night icon. A
                        // value of -1 means no icon, and the icon view is hidden.
                        if (isDaytime)
                            res = icons.dayInverse;
                        else
                            res = icons.nightStandard;

                        Calendar currentWeatherCal = Util.getLocalCalendar(timeZone);
                        currentWeatherCal.setTime(new Date());
                        Util.timeStr(currentWeatherCal, true, false);
                        String location_name = String.format(Locale.US, "%s", placeName);
                        remoteViews.setTextViewText(R.id.temperature, temperature);
                        remoteViews.setTextViewText(R.id.weatherDesc, weatherDesc);
                        if (res != -1)
                            remoteViews.setImageViewResource(R.id.weatherIcon, res);
                        remoteViews.setViewVisibility(R.id.weatherIcon, res == -1 ? View.INVISIBLE : View.VISIBLE);
                        remoteViews.setTextViewText(R.id.placeName, location_name);

                        final Intent buttonIntent = new Intent(context, LandingPageActivity.class);
                        buttonIntent.putExtra("appWidgetId", widgetId);
                        buttonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Putting the intent's own URI in its data makes each widget's intent
                        // distinct, since extras are ignored when pending intents are matched.
                        // Without it, all widgets would share one PendingIntent under request code
                        // 0, and FLAG_UPDATE_CURRENT would overwrite the widget id.
                        buttonIntent.setData(Uri.parse(buttonIntent.toUri(Intent.URI_INTENT_SCHEME)));

                        final PendingIntent buttonTop = PendingIntent.getActivity(context,
                            0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(R.id.background,
                            buttonTop);

                        // Hide loading indicator
                        remoteViews.setViewVisibility(R.id.progress_spinner, View.INVISIBLE);

                        appWidgetManager.updateAppWidget(widgetId, remoteViews);
                    }
                    else if (lastUpdate == null || ((new Date().getTime() - lastUpdate.getTime()) / 1000.0 >= 120.0 * 60))
                    {
                        // Show loading
                        remoteViews.setViewVisibility(R.id.progress_spinner, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.weatherDesc, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.temperature, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.weatherIcon, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.placeName, View.INVISIBLE);

                        appWidgetManager.updateAppWidget(widgetId, remoteViews);
                    }
                }
                finally
                {
                    // Closed on every path, including when building the views throws.
                    if (cursor != null)
                        cursor.close();
                }
            }
        };
        Util.executeTask(executor, task, new Void[0]);
    }

    private Bitmap createBackground(Context context)
    {
        Resources r = context.getResources();
        int width = r.getDimensionPixelSize(R.dimen.widget_width);
        int height = r.getDimensionPixelSize(R.dimen.widget_height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setColor(backgroundColor);
        RectF rect = new RectF(0, 0, width, height);
        // create a gradient on the back of the conditions widgets
        int baseColor = backgroundColor;
        float[] hsv = new float[3];
        // Only the value channel is brightened, by 0.2 and capped at 1: a base value of 0.9 gives
        // 1.0. The gradient runs top to bottom from this lighter color to the base color.
        Color.colorToHSV(baseColor,hsv);
        hsv[2] += 0.20;
        if (hsv[2] > 1)
            hsv[2] = 1;
        int newTopColor = Color.HSVToColor(255, hsv);
        Shader shader = new LinearGradient(width/2,0,width/2,height,newTopColor,baseColor, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        // Corners are rounded with a 13 pixel radius. The shadow drawable is then drawn over the
        // whole bitmap.
        canvas.drawRoundRect(rect, 13, 13, paint);

        // Draw shadow on background
        Drawable border = r.getDrawable(R.drawable.shadow_edge_medium);
        border.setBounds(0, 0, width, height);
        border.draw(canvas);

        return bitmap;
    }


    @Override
    public void setReverseGeocodeAddress(Address address, final Location location, final Context context)
    {
          // Called either directly on the caller's thread or later from onPostExecute. A null
          // address, or one without a locality (a rural place), falls back to the fixed name
          // "Current Location". The location's coordinates replace the stored ones before
          // conditions are loaded.
          double longitude = location.getLongitude();
          double latitude = location.getLatitude();

          if (address != null && address.getLocality() != null) {
              locationName = address.getLocality();
          }
          else {
              // just use current location as location name if we can't find the closest city
              locationName = "Current Location";
          }
          this.latitude = latitude;
          this.longitude = longitude;

          loadConditions(context);
    }

}
