/*
 * Shows the current temperature as an ongoing notification whose small icon is the number drawn
 * into a bitmap. onStartCommand sets an update alarm and calls update, which looks up the current
 * location and passes it to a reverse geocoder. The geocoder callback sets locationName, queries
 * current conditions from a content provider on the app's executor, stores the row's fields and
 * reposts notification 100. onDestroy cancels both the notification and the alarm.
 */
package com.bradanor.mobilemet.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.LandingPageActivity;
import com.bradanor.mobilemet.activities.WidgetConfigActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.NoteBarUpdateTimer;
import com.bradanor.mobilemet.utils.weather.WeatherDataProvider;
import com.bradanor.mobilemet.views.weather.WeatherWidgetReverseGeocoderListener;
import com.bradanor.mobilemet.views.weather.WeatherWidgetReverseGeocoderManager;

import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class NotificationTempService extends Service implements WeatherWidgetReverseGeocoderListener{
    /**
     * Set in onStartCommand, like context and executor; the provider query in the geocoder
     * callback depends on it, so onStartCommand must run first.
     */
    ContentResolver resolver;    
    /**
     * Filled from the provider row in onPostExecute; only temperature, description and
     * locationName reach the notification.
     */
    String temperature;
    String description;
    int weatherCode;
    boolean isDay;
    String timeZone;
    private double latitude;    
    private double longitude;    
    private String locationName;
    
    private Context context;
    private ScheduledThreadPoolExecutor executor;    
    SybeMexApplication app;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.iLog("NotificationTempService", "onStartCommand");
        app = SybeMexApplication.getInstance();
        context = app.getBaseContext();
        executor = app.getExecutor();
        resolver = context.getContentResolver();
        
        // The alarm and update both use the application's base context, not the service itself.
        NoteBarUpdateTimer.setAlarm(context, this);
        update(context);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(100);
        NoteBarUpdateTimer.cancelAlarm(this);
    }
    
    public void updateNotificationTemp() {

        // Icon.createWithBitmap needs API 23, so older releases never show the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = null;
            // Cancelled before the mode check, so switching the note-bar mode to 1 removes an
            // existing notification.
            mNotificationManager.cancel(100);

            if (SybeMexApplication.getInstance().getNoteBarTempMode()==1)
                return;

            if (temperature!=null && locationName!=null) {
                // The unit letter is stripped so only digits are drawn, e.g. "72F" becomes "72";
                // the field itself is changed.
                if (temperature.endsWith("F") || temperature.endsWith("C"))
                    temperature = temperature.substring(0,temperature.length()-1);

                Context context = SybeMexApplication.getInstance().getApplicationContext();
                // Drawn at 120 pixels; the system scales the bitmap to status-bar icon size.
                Bitmap tempBitmap = textAsBitmap(temperature,120,Color.WHITE);

                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel id comes from the place name, e.g. "Springfield" gives
                    // "Springfield_weather_channel", so each distinct name gets its own channel.
                    NotificationChannel mChannel = new NotificationChannel(locationName+"_weather_channel", locationName,NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(mChannel);

                    builder = new Notification.Builder(this,locationName+"_weather_channel")
                            .setContentTitle(locationName)
                            .setContentText(description)
                            .setSmallIcon(Icon.createWithBitmap(tempBitmap));
                }
                else {
                    builder = new Notification.Builder(this)
                            .setContentTitle(locationName)
                            .setContentText(description)
                            .setSmallIcon(Icon.createWithBitmap(tempBitmap));
                }


                Intent launchIntent = new Intent(context, LandingPageActivity.class);
                // Request code 100 with FLAG_UPDATE_CURRENT reuses one pending intent across
                // updates.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                notification = builder.build();
                // These flags make the notification persistent and keep the user from clearing it.
                notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                mNotificationManager.notify(100, notification);
            }
        }
    }

    public Bitmap textAsBitmap(String text, float textSize, int textColor) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setFakeBoldText(true);

        // Example: ascent -90 and descent 24 give baseline 90 and height int(114.5) = 114, so the
        // glyphs fit exactly from top to bottom.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(image);
        // Text starts at x 0 with left alignment, so the bitmap width matches the measured text
        // width.
        canvas.drawText(text, 0, baseline, paint);

        return image;
    }
    
    public void update(Context context) {
        // With no known location nothing is queried, and the notification keeps its last content.
        Location currentLocation = WidgetConfigActivity.getCurrentLocation(context);
        if (currentLocation != null)
            WeatherWidgetReverseGeocoderManager.getAddressFromLocation(currentLocation, context, this);
    }

    @Override
    public void setReverseGeocodeAddress(Address address, Location currentLocation, Context context) {    
        double lon = currentLocation.getLongitude();
        double lat = currentLocation.getLatitude();

        // getLocality can return null (a rural place); the fallback name is used then, as without
        // an address, since updateNotificationTemp posts nothing while locationName is null.
        if (address != null && address.getLocality() != null)
            locationName = address.getLocality();
        else
            locationName =  "Current Location";

        latitude = lat;
        longitude = lon;
        
        // Locale.US keeps a dot as the decimal separator; lat 34.5 and lon -86.6 produce
        // "lat=34.500000&lon=-86.600000".
        final String url = String.format(Locale.US, "%s/-1?lat=%.6f&lon=%.6f", WeatherDataProvider.CURRENT_CONDITIONS_URI, latitude, longitude);

        Util.<Void, Void, Cursor> executeTask(executor, new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected final Cursor doInBackground(Void... args) {
                // Runs on the executor's thread; onPostExecute then runs on the main thread, where
                // posting the notification happens.
                return resolver.query(Uri.parse(url), null, null, null, null);
            }

            @Override
            protected final void onPostExecute(Cursor result) {
                try {
                    // A null or empty result leaves the previous values and notification in place;
                    // the finally block still closes the cursor.
                    if (result == null || !result.moveToFirst())
                        return;
                    
                    temperature = result.getString(tempColumn);    
                    description = result.getString(descColumn);
                    weatherCode = result.getInt(codeColumn);
                    isDay = (result.getInt(dayColumn) != 0);
                    timeZone = result.getString(timeZoneColumn);
                    
                    updateNotificationTemp();
                }
                finally {
                    if (result != null)
                        result.close();
                }
            }
        });
    }    
    /**
     * Column indexes are the enum ordinals, so they rely on the provider returning columns in
     * WxCols order.
     */
    static final int timeZoneColumn = WeatherDataProvider.WxCols.tz.ordinal();
    static final int tempColumn = WeatherDataProvider.WxCols.tmp.ordinal();
    static final int descColumn = WeatherDataProvider.WxCols.wxdesc.ordinal();
    static final int codeColumn = WeatherDataProvider.WxCols.wxcode.ordinal();
    static final int dayColumn = WeatherDataProvider.WxCols.day.ordinal();

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service can only be started, never bound.
        return null;
    }
}
