/*
 * Adds alert state to the weather location model: an active flag and a map of subscriptions,
 * serialized as "on" and "Subscriptions". Server work goes through LocationUtils and reports back
 * through a CompletionHandler. Each server method except updateOnServer reports success at once,
 * with no request, when BaronForecast says alerts are unused or inactive. initOnServer registers
 * the location, takes the server's id as its uuid, moves the active location id along, and then
 * calls retrieveSubscriptions, which rebuilds the map and saves favourites. A uuid starting with
 * "XXXXX" means the location is not registered.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;

import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.LocationUtils;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alerts Model
 *
 */
public class BSAlertsLocationModel extends BSWeatherLocationModel {

    private static transient String Key_AlertsActive = "on";
    private static transient String Key_Subscriptions = "Subscriptions";

    @SerializedName("on")
    private Boolean alertsActive = false;

    @SerializedName("Subscriptions")
    private HashMap<String, BSSubscription> subscriptions = new HashMap<>();
    /**
     * Stops a second initOnServer from starting while one is in flight; both server outcomes set
     * it back to false.
     */
    private Boolean isRegistering = false;

    public BSAlertsLocationModel(BSLocationModel_v1 loc_v1) {
        super(loc_v1);
        alertsActive = false;

        if (getUuid().startsWith("XXXXX")) {
            alertsActive = false;
        }
    }

    public BSAlertsLocationModel(LatLng location, String title, String address,
                                 String adminArea, Context ac) {
        super(location, title, address, adminArea, ac);
        alertsActive = false;

        if (getUuid().startsWith("XXXXX")) {
            alertsActive = false;
        }
    }

    public BSAlertsLocationModel(double latitude, double longitude, Context context) {
        this(latitude, longitude, null, null, context);
    }

    /**
     * The address is passed as both the address and the admin area.
     */
    public BSAlertsLocationModel(double latitude, double longitude, String title, String address, Context context) {
        this(new LatLng(latitude, longitude), title, address, address, context);

        if (getUuid().startsWith("XXXXX")) {
            alertsActive = false;
        }
    }

    /**
     * When "on" is missing or null, the location counts as active, unlike the false default of the
     * other constructors; each subscription is deserialized through the same context and kept
     * under its JSON key.
     */
    public BSAlertsLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
        alertsActive = false;

        JsonElement el = json.get(Key_AlertsActive);
        alertsActive = el != null && !el.isJsonNull() ? el.getAsBoolean() : true;

        JsonElement subscriptionsEl = json.get(Key_Subscriptions);

        if (subscriptionsEl != null && !subscriptionsEl.isJsonNull()) {
            for (Map.Entry<String, JsonElement> entry : subscriptionsEl.getAsJsonObject().entrySet()) {
                subscriptions.put(entry.getKey(), context.<BSSubscription>deserialize(entry.getValue(), BSSubscription.class));
            }
        }
    }

    public Boolean getAlertsActive() {
        return alertsActive;
    }

    public void setAlertsActive(Boolean als) {
        this.alertsActive = als;
    }

    /**
     * Always true here, so initOnServer saves through the favourites manager and not the device
     * manager.
     */
    public Boolean isFavoriteLocation() {
        return true;
    }

    /**
     * A new list, so adding to it or removing from it leaves the map unchanged; its order follows
     * the HashMap and is not fixed.
     */
    public List<BSSubscription> getSubscriptions() {
        return new ArrayList<BSSubscription>(subscriptions.values());
    }

    /**
     * The live map; changes made by the caller change this location's subscriptions.
     */
    public HashMap<String, BSSubscription> getSubscriptionMap() {
        return this.subscriptions;
    }

    public Boolean isRegisteredOnServer() {
        return !getUuid().startsWith("XXXXX");
    }

    /**
     * One alert_type_id/is_subscribed map per subscription, so two subscriptions give a
     * two-element list.
     */
    public ArrayList<HashMap<String, Object>> getSubscriptionListForServer() {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

        for (BSSubscription sub : subscriptions.values()) {
            HashMap<String, Object> values = new HashMap<>();
            values.put("alert_type_id", sub.getUuid());
            values.put("is_subscribed", sub.isSubscribed());
            result.add(values);
        }

        return result;
    }

    public BSSubscription getSubscriptionForCode(String code) {
        return subscriptions.get(code);
    }

    /**
     * A code with no entry counts as not subscribed.
     */
    public Boolean isSubscribedForCode(String code) {
        BSSubscription sub = getSubscriptionForCode(code);

        if (sub != null) {
            return sub.isSubscribed();
        }

        return false;
    }

    /**
     * A code with no entry is ignored and not added.
     */
    public void setSubscribedForCode(Boolean on, String code) {
        BSSubscription sub = getSubscriptionForCode(code);

        if (sub != null) {
            sub.setSubscribed(on);
        }
    }

    public void updateSubscriptionsOnServer(final CompletionHandler complete) {
        if (!BaronForecast.getInstance().isUsingAlerts() || !BaronForecast.getInstance().isBaronAlertsActive()) {
            complete.onSuccess();
            return;
        }

        LocationUtils.updateSubscriptionsOnServer((BSLocationModel) this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    public void retrieveSubscriptions(final CompletionHandler complete) {
        if (!BaronForecast.getInstance().isUsingAlerts() || !BaronForecast.getInstance().isBaronAlertsActive()) {
            complete.onSuccess();
            return;
        }

        LocationUtils.fetchSubscriptionsFromServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The map is cleared before parsing, so a response that breaks partway leaves only
                // the entries read so far, and onFailure is called.
                subscriptions.clear();

                try {
                    JSONArray subscriptionProfiles = response.getJSONObject("subscription_profile").getJSONArray("subscriptions");

                    for (int i = 0; i < subscriptionProfiles.length(); i++) {
                        JSONObject prof = subscriptionProfiles.getJSONObject(i);

                        BSSubscription sub = new BSSubscription();
                        // The entry is keyed by alert_type_id, which becomes the uuid, while
                        // alert_type_xid becomes the code; getSubscriptionForCode therefore looks
                        // up by alert_type_id.
                        sub.setCode(prof.getString("alert_type_xid"));
                        sub.setAlertTitle(prof.getString("description"));
                        sub.setDescription(prof.getString("long_description"));
                        sub.setCategory(prof.getString("category"));
                        sub.setUuid(prof.getString("alert_type_id"));
                        sub.setSubscribed(prof.getBoolean("is_subscribed"));

                        subscriptions.put(sub.getUuid(), sub);
                    }

                    // save this with the favorites manager
                    BSFavLocManager.getInstance().save();

                    complete.onSuccess();
                } catch (Exception ex) {
                    complete.onFailure(ex);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    public void initOnServer(final CompletionHandler complete) {
        if (!BaronForecast.getInstance().isUsingAlerts() || !BaronForecast.getInstance().isBaronAlertsActive()) {
            complete.onSuccess();
            return;
        }

        // already have an online presence?
        if (alertsActive || isRegistering) {
            complete.onSuccess();
            return;
        }

        // The old uuid is kept to tell whether this was the active location before its id changes.
        final String olduuid = getUuid();
        isRegistering = true;

        final BSAlertsLocationModel thisLoc = this;
        LocationUtils.initOnServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                isRegistering = false;

                try {
                    JSONArray locPayloads = response.getJSONArray("locations");

                    // Exactly one location must come back; any other count fails, and nothing
                    // changes except isRegistering.
                    if (locPayloads.length() != 1) {
                        complete.onFailure(new Error("Server returned bad data while initializing location."));
                        return;
                    }

                    JSONObject loc = locPayloads.getJSONObject(0);
                    thisLoc.setUuid(loc.getString("location_id"));

                    // Without an "active" field the flag stays false, which it must be to get this
                    // far.
                    if (loc.has("active")) {
                        thisLoc.alertsActive = loc.getBoolean("active");
                    }

                    String activeLocationId = BSActiveLocationManager.getInstance().getActiveLocationId();

                    // The active location follows the new id if none was set or if it pointed at
                    // the old uuid.
                    if (activeLocationId == null || activeLocationId.equals(olduuid)) {
                        BSActiveLocationManager.getInstance().setActiveLocationId(thisLoc.getUuid());
                    }

                    // Completion waits on the subscription fetch, and a failure there fails the
                    // whole call even though the new uuid is already set.
                    thisLoc.retrieveSubscriptions(new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            if (!isFavoriteLocation()) {
                                BSDeviceManager.getInstance().save();
                            } else {
                                BSFavLocManager.getInstance().save();
                            }

                            complete.onSuccess();
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            complete.onFailure(error);
                        }
                    });
                } catch (Exception ex) {
                    complete.onFailure(ex);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                isRegistering = false;
                complete.onFailure(error);
            }
        });
    }

    public void deactivateOnServer(final CompletionHandler complete) {
        if (!BaronForecast.getInstance().isUsingAlerts() || !BaronForecast.getInstance().isBaronAlertsActive()) {
            complete.onSuccess();
            return;
        }

        // A location that was never registered has nothing to delete, so it succeeds at once.
        if (!isRegisteredOnServer()) {
            complete.onSuccess();
            return;
        }

        final BSAlertsLocationModel thisLoc = this;
        LocationUtils.deleteLocationFromServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // The uuid is left as it is; only the flag turns false before favourites are
                // saved.
                thisLoc.alertsActive = false;
                BSFavLocManager.getInstance().save();
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    public void updateOnServer(final CompletionHandler complete) {
        // Unlike the other server methods, this one has no alerts check and always sends the
        // request.
        LocationUtils.updateLocationOnServer(this, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }
}
