package com.bradanor.mobilemet.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.bradanor.mobilemet.activities.LandingPageActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tennesseevalleynow.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * IntentReceiver manages the receipt of GCM push messages
 * and dispatching of status bar notifications.
 * <p/>
 * Intent Extras are:
 * <p/>
 * 1. message - Message that gets displayed in the status bar.
 * <p/>
 * 2. type - The tab to open. Supported tab types:
 * <p/>
 * std-tiles:       show the tiles (carousel)
 * std-forecast:    show city forecast tab
 * std-map:         show the weather map tab (also used for unknown types)
 * std-web:         show an URL in Webview tab
 * std-ext-web:     show an URL in Webview tab
 * std-twitter:     show a twitter feed tab
 * std-rss:         show an RSS feed tab
 * std-rss-article: show RSS feed article tab
 * std-ugc:         show user generated content tab
 * <p/>
 * 3. dataURL - Used by std-web, std-ext-web, std-rss, std-rss-article and std-twitter.
 * URL of the content.
 * <p/>
 * 4. dataID - Used by std-web, std-ext-web, std-rss and std-rss-article.
 * <p/>
 * 5. locations - Optional, JSON array of location UUIDs the alert applies to.
 */

public class IntentReceiver extends BroadcastReceiver {

    /**
     * Requires the application label to be a string resource. With a literal label, labelRes is 0
     * and getString throws Resources.NotFoundException.
     */
    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // get extras
        final Bundle extras = intent.getExtras();

        // Only GCM receive broadcasts are handled; any other action is ignored.
        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {

            // get information from data payload
            String message = "";
            // Missing type, dataID or dataURL get placeholder text. A missing type therefore
            // reaches the default case and opens the map tab; the placeholders are passed on as
            // extras for the tabs that take them.
            String type;
            String dataID;
            String dataURL;

            if (extras != null && extras.get("message") != null) {
                message = extras.get("message").toString();
            }
            if (extras != null && extras.get("type") != null) {
                type = extras.get("type").toString();
            } else {
                type = "Type Not Present";
            }

            if (extras != null && extras.get("dataID") != null) {
                dataID = extras.get("dataID").toString();
            } else {
                dataID = "Data ID Not Present";
            }

            if (extras != null && extras.get("dataURL") != null) {
                dataURL = extras.get("dataURL").toString();
            } else {
                dataURL = "Dat URL Not Present";
            }

            // When the payload has no locations this stays empty. Gson parses an empty string to
            // null, so the matching loop below is skipped.
            String locations = "";

            if (extras != null && extras.get("locations") != null) {
                locations = extras.get("locations").toString();
            }

            // optional sound payload (read, but not applied to the notification)
            if (extras != null && extras.get("sound") != null) {
                String soundString = extras.get("sound").toString();
            }
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131558405");

            // create json parser object
            Gson parser = new Gson();

            // create a type to parse the json array returned by Gson
            Type jsonType = new TypeToken<String[]>() {
            }.getType();

            // singleton to get application
            SybeMexApplication app = SybeMexApplication.getInstance();

            // Match the UUIDs from the push payload against the device location
            // and the saved favorite locations. If none match, no alert locations are set.
            BSFavLocManager.getInstance().init(context);
            BSDeviceManager.getInstance().init(context);

            // The callbacks do nothing. Favorites are read right after load() returns, and nothing
            // here waits on the completion handler.
            BSFavLocManager.getInstance().load(new CompletionHandler() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });
            BSDeviceManager.getInstance().load();

            ArrayList<BSLocationModel> locationsArray = new ArrayList<>();
            BSLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();

            String[] locs = parser.fromJson(locations, jsonType);

            List<BSLocationModel> favorites = BSFavLocManager.getInstance().getLocations();

            Logger.iLog("LandingPage", "IntentReceiever: number of locations = " + favorites.size());

            if (locs != null) {

                // A UUID equal to the device location adds the device once and skips the
                // favorites. Otherwise every favorite with that UUID is added, so duplicate
                // favorites give duplicate entries. For example, ["a","b"] with device "a" and one
                // favorite "b" gives [device, favorite b].
                for (int j = 0; j < locs.length; j++) {
                    String targetString = locs[j];
                    boolean foundDeviceLocation = false;
                    if (deviceLocation != null && targetString.equals(deviceLocation.getUuid())) {
                        foundDeviceLocation = true;
                        locationsArray.add(deviceLocation);
                    }

                    if (!foundDeviceLocation) {
                        for (int i = 0; i < favorites.size(); i++) {
                            BSLocationModel location = favorites.get(i);
                            if (location != null && targetString.equals(location.getUuid())) {
                                locationsArray.add(location);
                            }
                        }
                    }
                }
            }

            // Alert locations are replaced only when at least one UUID matched; otherwise the
            // earlier ones stay in place.
            if (!locationsArray.isEmpty()) {
                LatLng[] geoPointArray = new LatLng[locationsArray.size()];
                for (int i = 0; i < locationsArray.size(); i++) {
                    geoPointArray[i] = locationsArray.get(i).getCoordinate();
                }
                BaronForecast.getInstance().setAlertLocations(geoPointArray);
            }

            if (app != null) {
                app.notifyPushNotificationHandler();
            }

            // set flag we are starting up from the push
            SybeMexApplication.getInstance().startingFromPush = true;

            Logger.iLog("LandingPage", "startingFromPush = " + SybeMexApplication.getInstance().startingFromPush);

            // Get Tab Switch Cookie From Shared Preferences
            SharedPreferences settings = context.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE);
            // Defaults to 0 when nothing is stored, so the first push passes cookie 1.
            int tabSwitchCookie = settings.getInt("lastTabSwitchCookie", 0);

            //
            // Activity to Launch is the
            // LandingPage --> OnNewIntent Method Handles the Deep Links into the App
            //
            Intent nextScreen = new Intent(context, LandingPageActivity.class);
            nextScreen.putExtra("deepLink", true);

            // determine which tab to launch
            switch (type) {
                case "std-twitter":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_TWITTER.toString());
                    nextScreen.putExtra("dataURL", dataURL);
                    break;
                case "std-map":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_MAP.toString());
                    break;
                case "std-forecast":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_FORECAST.toString());
                    break;
                case "std-tiles":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_TILES.toString());
                    break;
                case "std-rss":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_RSS.toString());
                    nextScreen.putExtra("dataID", dataID);
                    nextScreen.putExtra("dataURL", dataURL);
                    break;
                case "std-rss-article":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_RSS_ARTICLE.toString());
                    nextScreen.putExtra("dataID", dataID);
                    nextScreen.putExtra("dataURL", dataURL);
                    break;
                case "std-ugc":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_UGC.toString());
                    break;
                case "std-ext-web":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_WEB.toString());
                    nextScreen.putExtra("dataID", dataID);
                    nextScreen.putExtra("dataURL", dataURL);
                    break;
                case "std-web":
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_WEB.toString());
                    nextScreen.putExtra("dataID", dataID);
                    nextScreen.putExtra("dataURL", dataURL);
                    break;
                default:
                    nextScreen.putExtra("tab", SybeMexApplication.TabType.STD_MAP.toString());
                    break;
            }
            // pass an incremented tab switch cookie
            // so when the landing page loads and evaluates it, it doesn't recycle the switch.
            nextScreen.putExtra("tabSwitchCookie", tabSwitchCookie + 1);
            nextScreen.putExtra("openedFromPush", true);

            Random randomGenerator = new Random();
            // nextInt(9999) yields 0..9998, so the request code falls in 1..9999. Different
            // request codes keep each push's PendingIntent separate, so FLAG_UPDATE_CURRENT does
            // not overwrite an earlier notification's extras unless the same number is drawn
            // again.
            int requestCode = randomGenerator.nextInt(9999) + 1;

            PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, nextScreen, PendingIntent.FLAG_UPDATE_CURRENT);

            // build notification
            int notificationId = 28193;

            // notificationId is fixed, so each push replaces the previous one in the status bar
            // instead of stacking.
            NotificationManager locNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            //Checking Android SDK and initialize notification channel for Oreo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ sound, lights and vibration come from the channel. Re-creating an
                // existing channelId keeps its first importance, lights and vibration, so changing
                // them needs a new id.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mChannel.setDescription("Channel description");
                mChannel.enableLights(true);
                mChannel.setLightColor(context.getResources().getColor(R.color.ledColor));
                // Pattern is no delay, 1000 ms on, 500 ms off, 1000 ms on.
                mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                mChannel.enableVibration(true);
                locNotificationManager.createNotificationChannel(mChannel);
            }

            // The channelId passed here must match the channel created above. setSound,
            // setDefaults and the LED fields below only take effect below API 26.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, channelId) //Passing channel Id to Notification
                            .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                    R.drawable.lollipop_notification : R.drawable.ic_launcher)
                            .setSound(alarmSound)
                            .setContentTitle(getApplicationName(context))
                            .setContentText(message)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);


            Notification notification = builder.getNotification();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            // set LED color, blink rates
            int ledColor = context.getResources().getColor(R.color.ledColor);
            notification.ledARGB = ledColor;
            // 300 ms on and 1000 ms off gives one blink every 1.3 seconds.
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;

            //launch notification
            locNotificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Shared by channel creation and the builder.
     */
    String channelId = "channel-baron"; // The id of the channel.
    String channelName = "Channel Baron"; // The user-visible name of the channel.
    int channelImportance = NotificationManager.IMPORTANCE_HIGH;

}
