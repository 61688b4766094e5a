/*
 * Uploads one user-picked image per queued intent to the UGC server, tagged with the device's
 * location when one can be had, while a foreground notification shows progress. onCreate registers
 * a LocationWaiter as a device-location listener and asks the application for location updates;
 * onDestroy undoes both. Each onHandleIntent call blocks its worker thread for up to ten seconds
 * in LocationWaiter.waitForLocation, then runs doUploadTransaction, which streams the file and
 * updates the progress notification. The outcome replaces notification 102 with either a success
 * or a failure message.
 */
package com.bradanor.mobilemet.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import com.bradanor.mobilemet.activities.LandingPageActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.tennesseevalleynow.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

public class ImageUploadService extends IntentService {
    private BSDeviceManager deviceManager;
    private final LinkedList<Intent> pendingIntents = new LinkedList<>();
    private boolean busy = false;
    private SybeMexApplication app;
    private BaronWebConnector webConnector;
    NotificationManager notificationManager = null;
    Handler handler = new Handler();
    LocationWaiter locationWaiter;

    public ImageUploadService() {
        super("ImageUploadService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Created on first use; showFailureNotification and the progress listener also rely on
        // this field being set here first.
        if(notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The builder is kept and passed to doUploadTransaction so progress updates reuse the same
        // title and icon under id 101.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        Notification notification = builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Uploading image")
                .setSmallIcon(android.R.drawable.ic_menu_upload)
                .setProgress(20, 0, true)
                .build();
        // Id 101 is the same id the progress listener notifies on, so progress updates redraw this
        // foreground notification.
        startForeground(101, notification);

        try {
            final Bundle extras = intent.getExtras();
            final Uri uri = (Uri)extras.get("uri");
            final String name = extras.getString("name");
            final String email = extras.getString("email");
            final String desc = extras.getString("desc");
            final String bucket = extras.getString("bucket");

            BaronTextProducts.UploadInfo info = new BaronTextProducts.UploadInfo();
            info.text = desc;
            info.author = new BaronTextProducts.UploadInfo.Author(name, email);

            try {
                // Blocks this worker thread until a good enough fix arrives or the wait ends; a
                // null result just means the upload carries no coordinates.
                Location location = locationWaiter.waitForLocation();

                if(location != null) {
                    // Coordinates are stored longitude first, then latitude.
                    info.coordinates = new double[]{ location.getLongitude(), location.getLatitude() };
                } else {
                    Logger.eLog("BaronWx:ImgUpload", "Cannot get device location");
                }

                doUploadTransaction(bucket, info, uri, builder);

                Intent showNotification = new Intent(this, LandingPageActivity.class);
                notification = new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.uploadSuccess))
                        .setContentIntent(PendingIntent.getActivity(this, 0, showNotification, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_cab_done_holo_dark).build();
                // Id 102 is shared with showFailureNotification, so the latest result replaces any
                // earlier one.
                notificationManager.notify(102, notification);
            } catch(IOException e) {
                Logger.eLog("BaronWx:ImgUpload", "Failed to upload picture", e);
                showFailureNotification();
            } catch(InterruptedException e) {
                Logger.eLog("BaronWx:ImgUpload", "Interrupted during upload", e);
                showFailureNotification();
            }
        } finally {
            // Runs whether the upload succeeded or threw, so the progress notification never
            // outlives the intent.
            stopForeground(true);
        }
    }

    private void showFailureNotification() {
        Intent showNotification = new Intent(this, LandingPageActivity.class);
        // Tapping the failure notification opens the landing page with the failure string's
        // resource id as a popup request.
        showNotification.putExtra("requestedPopupMessage", R.string.uploadFailed);
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Upload failed")
                .setContentIntent(PendingIntent.getActivity(this, 0, showNotification, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.ic_delete).build();
        notificationManager.notify(102, notification);
    }

    /**
     * Sends the image at uri as a POST body to "ugc/upload/" plus bucket, with info as request
     * parameters, and throws IOException when the file cannot be opened, the server returns an
     * error code or the response lacks the uploaded image's URL.
     */
    public void doUploadTransaction(String bucket, BaronTextProducts.UploadInfo info, Uri uri,
                                    final NotificationCompat.Builder builder) throws IOException {
        AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
        FileInputStream file = assetFileDescriptor.createInputStream();

        try {
            BaronWebConnector.Request request = new BaronWebConnector.Request("ugc/upload/" + bucket);
            request.setServer(BaronWebConnector.TargetServer.UGC);
            request.setParams(info);

            String contentType;

            //Determine the handle the different schemes
            final String scheme = uri.getScheme();
            // Chooses the content type by scheme; for example a file uri ending in "/Pic.JPG" is
            // lowercased, gives the extension "jpg" and is mapped through MimeTypeMap, while a
            // file with no dot or an unknown extension falls back to "image/png", and any scheme
            // other than content or file is sent as "image/jpeg".
            if(scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                //We are using a content provider. Get the mimetype from it
                contentType = getContentResolver().getType(uri);
            } else if(scheme.equals(ContentResolver.SCHEME_FILE)) {
                //Get extension from file
                final String path = uri.getPath().toLowerCase();
                contentType = null;

                final int index = path.lastIndexOf('.');
                if(index != -1) {
                    final String extension = path.substring(index + 1);
                    contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }

                if(contentType == null) {
                    contentType = "image/png";
                }
            } else {
                //Default to JPEG if we don't know
                contentType = "image/jpeg";
            }
            request.setContentType(contentType);
            request.setStream(assetFileDescriptor.createInputStream());
            request.setMethod(BaronWebConnector.Method.POST);
            // Makes an HTTP error status fail the request instead of being parsed as a result.
            request.setFailOnErrorCode(true);
            request.setProgressListener(new BaronWebConnector.ProgressListener() {
                // Starts at -1 so the first callback, even at 0 percent, always redraws the
                // notification.
                int lastPercent = -1;

                @Override
                public void onFileUploadProgress(final long current, final long max) {
                    // Scales progress to the 0..20 range the notification was built with; for
                    // example 512 of 2048 bytes gives 20*512/2048 = 5, and callbacks inside the
                    // same step are dropped, so at most 21 updates are posted.
                    final int percent = (int)((20 * current) / max);

                    if(percent != lastPercent) {
                        lastPercent = percent;
                        notificationManager.notify(101, builder.setProgress(20, percent, false).build());
                    }
                }
            });

            BaronTextProducts.UploadResult result = webConnector.fetchJson(request, BaronTextProducts.UploadResult.class);

            try {
                // Any null link in the chain result.object.content.original surfaces as the
                // NullPointerException caught below and becomes an IOException.
                Logger.iLog("BaronWx:ImgUpload", "Upload complete: " + result.object.content.original.url);
            } catch(NullPointerException e) {
                throw new IOException("Invalid response from server");
            }
        } catch(BaronWebConnector.RequestFailedException e) {
            // When the server rejects the access key the application is asked to reset it before
            // the failure is rethrown to onHandleIntent.
            if(e.invalidAccessKey()) {
                app.resetAccessKey(e.getAccessKey());
            }
            throw e;
        } finally {
            file.close();
        }
    }

    /**
     * Shared between the service's main thread, where the device-manager listener sets new
     * locations, and the worker thread waiting in waitForLocation; both sides lock this object.
     */
    private final class LocationWaiter {
        BSLocationModel location;
        private BSDeviceManagerListener listener;

        public LocationWaiter(BSLocationModel location) {
            this.location = location;
        }

        /**
         * Created once and cached, so the same listener instance that onCreate adds is the one
         * onDestroy removes.
         */
        public BSDeviceManagerListener getListener() {
            if(listener == null) {
                listener = new BSDeviceManagerListener() {
                    @Override
                    public void currentLocationGeocoded(final BSDeviceLocationModel deviceLocationModel) {
                        // Null updates are ignored so a known location is never cleared; a new one
                        // wakes any thread blocked in waitForLocation.
                        if(deviceLocationModel != null) {
                            synchronized(LocationWaiter.this) {
                                location = deviceLocationModel;
                                LocationWaiter.this.notifyAll();
                            }
                        }
                    }
                };
            }
            return listener;
        }

        /**
         * Waits up to 10 seconds for a location with an accuracy of 1000 or better.
         */
        public synchronized Location waitForLocation() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // Keeps waiting while there is no location or the location reports an accuracy worse
            // than 1000; a location without an accuracy value is accepted as it is.
            while(location == null || (location.hasAccuracy() && location.getAccuracy() > 1000f)) {
                int wait = (int)(end - System.currentTimeMillis());
                // Gives up once less than a second of the 10 second budget remains, returning
                // whatever location is held, possibly null or inaccurate; this also means wait is
                // never called with zero, which would wait without a timeout.
                if(wait < 1000) {
                    return location;
                }
                wait(wait);
            }

            return location;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = SybeMexApplication.getInstance();
        deviceManager = BSDeviceManager.getInstance();
        webConnector = app.getBaronWebConnector();
        // Seeded with the device's current location so an already known fix can be returned
        // without waiting.
        locationWaiter = new LocationWaiter(deviceManager.getDeviceLocation());
        deviceManager.addDeviceChangeListener(locationWaiter.getListener());
        // Location updates are requested under the UGC source and cancelled under the same source
        // in onDestroy.
        SybeMexApplication.getInstance().requestLocationUpdates(SybeMexApplication.UpdateRequestSource.UGC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SybeMexApplication.getInstance().cancelLocationUpdates(SybeMexApplication.UpdateRequestSource.UGC);
        deviceManager.removeDeviceChangeListener(locationWaiter.getListener());
    }
}
