/*
 * Maps each location operation to an HTTP method and a path under the registered device's alerts
 * path, with a JSON body built by describe where the server needs one. Every call goes through
 * send, which fails at once without a subscription id and otherwise passes the request to
 * ServerApi.request, so answers arrive on the main thread.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alerts server's calls for one location of the registered device.
 */
public class LocationUtils {

    public static void initOnServer(BSAlertsLocationModel location, PostCompletionHandler complete) {
        // The location is created under the device, so its uuid is not part of the path.
        send("POST", "/locations", describe(location), complete);
    }

    public static void updateLocationOnServer(BSAlertsLocationModel location, PostCompletionHandler complete) {
        send("PUT", "/locations/" + location.getUuid(), describe(location), complete);
    }

    public static void deleteLocationFromServer(BSAlertsLocationModel location, PostCompletionHandler complete) {
        deleteLocationFromServer(location.getUuid(), complete);
    }

    /** By the server's id, also for a location no model holds any more. */
    static void deleteLocationFromServer(String locationId, PostCompletionHandler complete) {
        send("DELETE", "/locations/" + locationId, null, complete);
    }

    public static void fetchSubscriptionsFromServer(BSAlertsLocationModel location, PostCompletionHandler complete) {
        send("GET", "/locations/" + location.getUuid() + "/subscriptions", null, complete);
    }

    public static void updateSubscriptionsOnServer(BSLocationModel location, PostCompletionHandler complete) {
        JSONObject body = new JSONObject();
        try {
            // The list is wrapped as {"subscriptions":[...]}; if building it fails, complete hears
            // of it synchronously and no request is sent.
            body.put("subscriptions", new JSONArray(location.getSubscriptionListForServer()));
        } catch (Exception e) {
            complete.onFailure(e);
            return;
        }
        send("PUT", "/locations/" + location.getUuid() + "/subscriptions", body, complete);
    }

    /** The device's locations as the server knows them: {"locations":[{"location_id":..},..]}. */
    static void fetchLocationsFromServer(PostCompletionHandler complete) {
        send("GET", "/locations", null, complete);
    }

    /**
     * Create and update share this body: latitude, longitude and nickname.
     */
    private static JSONObject describe(BSAlertsLocationModel location) {
        JSONObject body = new JSONObject();
        try {
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
            body.put("name", location.getNickName());
        } catch (Exception e) {
            // put fails only on non-finite numbers
        }
        return body;
    }

    private static void send(String method, String path, JSONObject body, PostCompletionHandler complete) {
        ServerApi api = ServerApi.getInstance();
        // This failure happens on the caller's thread; it is not posted to the main thread the way
        // server answers are.
        if (!api.hasSubscriptionId()) {
            complete.onFailure(new IllegalStateException("Device is not registered for alerts."));
            return;
        }
        api.request(method, api.devicePath() + path, body, complete);
    }
}
