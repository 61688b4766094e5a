/*
 * Holds the favorite locations as an ordered in-memory list and saves it as a JSON array in the
 * shared preferences file after every change. init must run before load, save or any mutation,
 * since each of them reads the stored application context. Each mutation saves first, then
 * notifies the listeners, then starts server calls whose failures are only logged through logged.
 * fetchWeatherForLocations and cleanOrphanedLocations send one asynchronous request per location,
 * count the answers down with an AtomicInteger and call their completion handler once at the end.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the favorite locations in the user's order, saves them, registers them for alerts and
 * fetches their weather.
 */
public class BSFavLocManager {

    /**
     * Preferences key under which save writes, and load reads, the JSON array of favorites.
     */
    private static final String KEY_FAVORITES = "favoriteLocations";

    private static BSFavLocManager instance;

    private Context context;
    private boolean loaded = false;
    /**
     * Also the lock: every read and write of the list synchronizes on it, while listener and
     * server calls run outside the lock.
     */
    private final List<BSLocationModel> locations = new ArrayList<>();
    /**
     * Copy-on-write, so a listener can add or remove itself while a notification loop runs without
     * causing a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<BSFavLocManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Stored favorites are rebuilt through the BSFavoriteLocationModel constructor, which takes
     * the raw JsonObject and the context, instead of through Gson's reflective field binding.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(BSFavoriteLocationModel.class, new JsonDeserializer<BSFavoriteLocationModel>() {
        @Override
        public BSFavoriteLocationModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return new BSFavoriteLocationModel(json.getAsJsonObject(), context);
        }
    }).create();

    /**
     * Lazily created singleton; synchronized so that concurrent first calls get the same instance.
     */
    public static synchronized BSFavLocManager getInstance() {
        if (instance == null) {
            instance = new BSFavLocManager();
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the caller's, so the manager does not hold an
     * Activity alive.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the saved favorites once; the models already held stay (their listeners with them).
     */
    public void load(CompletionHandler complete) {
        try {
            synchronized (locations) {
                if (!loaded) {
                    // With no saved key the list stays as it is and loaded still becomes true.
                    String saved = context.getSharedPreferences(ServerApi.PREFS, Context.MODE_PRIVATE).getString(KEY_FAVORITES, null);
                    if (saved != null) {
                        // A parse error throws a RuntimeException, which is reported through
                        // onFailure below; loaded then stays false.
                        for (JsonElement el : JsonParser.parseString(saved).getAsJsonArray()) {
                            locations.add(gson.fromJson(el, BSFavoriteLocationModel.class));
                        }
                    }
                    loaded = true;
                }
            }
        } catch (RuntimeException e) {
            complete.onFailure(e);
            return;
        }
        // Called outside the try, so an exception thrown by the handler itself is not reported as
        // a load failure.
        complete.onSuccess();
    }

    /**
     * Writes the whole list in its current order, so moves made by moveLocation survive a restart;
     * apply writes to disk asynchronously.
     */
    public void save() {
        JsonArray array = new JsonArray();
        synchronized (locations) {
            for (BSLocationModel location : locations) {
                array.add(location.toJson());
            }
        }
        context.getSharedPreferences(ServerApi.PREFS, Context.MODE_PRIVATE).edit().putString(KEY_FAVORITES, array.toString()).apply();
    }

    /**
     * A copy; changing it leaves the favorites as they are.
     */
    public List<BSLocationModel> getLocations() {
        synchronized (locations) {
            // Copied under the lock so that callers can iterate without holding it.
            return new ArrayList<>(locations);
        }
    }

    /**
     * Linear search by uuid; returns the first match, or null when no favorite has that uuid.
     */
    public BSLocationModel getLocationForId(String uuid) {
        synchronized (locations) {
            for (BSLocationModel location : locations) {
                if (location.getUuid().equals(uuid)) {
                    return location;
                }
            }
        }
        return null;
    }

    /**
     * Adds a favorite at the end, registers it for alerts and fetches its weather.
     */
    public void addLocation(BSLocationModel location) {
        synchronized (locations) {
            locations.add(location);
        }
        // The favorite is saved and announced before server registration, and a failed
        // registration is only logged, so the favorite is kept even when the alerts server cannot
        // be reached.
        save();
        for (BSFavLocManagerListener listener : listeners) {
            listener.locationAdded(location);
        }
        location.initOnServer(logged("register"));
        location.refreshWeatherData(true);
    }

    /**
     * Removes a favorite here and from the alerts server.
     */
    public void deleteLocation(String uuid) {
        // With an unknown uuid nothing changes and no listener is called.
        BSLocationModel location = getLocationForId(uuid);
        if (location == null) {
            return;
        }
        synchronized (locations) {
            locations.remove(location);
        }
        save();
        for (BSFavLocManagerListener listener : listeners) {
            listener.locationDeleted(uuid);
        }
        // The model is already gone locally, even if this server delete fails;
        // cleanOrphanedLocations can later delete ids the server still lists.
        location.deactivateOnServer(logged("delete"));
    }

    public void moveLocation(int from, int to) {
        synchronized (locations) {
            // The move is a remove followed by an insert, so to counts positions after the
            // removal: for [A,B,C], moveLocation(0,2) first gives [B,C] and then [B,C,A].
            locations.add(to, locations.remove(from));
        }
        save();
        for (BSFavLocManagerListener listener : listeners) {
            listener.locationsRearranged();
        }
    }

    /**
     * Only passes the tap on to the listeners; no state changes.
     */
    public void alertTapped(BSLocationModel location) {
        for (BSFavLocManagerListener listener : listeners) {
            listener.alertTappedForLocation(location);
        }
    }

    public void addLocationChangeListener(BSFavLocManagerListener listener) {
        // With addIfAbsent, a listener registered twice still gets one call per event.
        listeners.addIfAbsent(listener);
    }

    public void removeLocationChangeListener(BSFavLocManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers with the alerts server the favorites that are not yet.
     */
    void registerOnServer() {
        // Iterates over a copy. ServerApi.activate calls this once alerts turn active; favorites
        // that are already registered are skipped.
        for (BSLocationModel location : getLocations()) {
            if (!location.isRegisteredOnServer()) {
                location.initOnServer(logged("register"));
            }
        }
    }

    /**
     * Refreshes the weather of every favorite and of the device location; complete hears on the
     * main thread when all have answered.
     */
    public void fetchWeatherForLocations(final CompletionHandler complete) {
        // The device location is not part of the favorites list, so it is added to this copy only.
        List<BSLocationModel> all = getLocations();
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        if (device != null) {
            all.add(device);
        }
        // With nothing to refresh, complete runs at once on the caller's thread instead of being
        // posted to the main thread.
        if (all.isEmpty()) {
            complete.onSuccess();
            return;
        }

        final Handler main = new Handler(Looper.getMainLooper());
        // Counts down from the number of locations: with three locations, the third answer brings
        // it to zero and posts the single final call.
        final AtomicInteger remaining = new AtomicInteger(all.size());
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        for (BSLocationModel location : all) {
            location.refreshWeatherData(true, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    done();
                }

                @Override
                public void onFailure(Throwable error) {
                    // Only the first error is kept and later ones are dropped; complete still
                    // waits for every answer.
                    failure.compareAndSet(null, error);
                    done();
                }

                private void done() {
                    if (remaining.decrementAndGet() == 0) {
                        // Posting to the main looper gives complete the same thread, whichever
                        // callback thread answered last.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (failure.get() == null) {
                                    complete.onSuccess();
                                } else {
                                    complete.onFailure(failure.get());
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Deletes from the alerts server the locations of this device that are neither a favorite nor
     * the device location any more.
     */
    public void cleanOrphanedLocations(final CompletionHandler complete) {
        // Without a subscription id there is no device path for the server calls, so the method
        // succeeds at once and deletes nothing.
        if (!ServerApi.getInstance().hasSubscriptionId()) {
            complete.onSuccess();
            return;
        }
        LocationUtils.fetchLocationsFromServer(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The known set is built when the server answers, so favorites added while the
                // fetch ran count as known.
                Set<String> known = new HashSet<>();
                for (BSLocationModel location : getLocations()) {
                    known.add(location.getUuid());
                }
                BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
                if (device != null) {
                    known.add(device.getUuid());
                }

                // A missing locations array gives no orphans, and the method ends in success.
                JSONArray onServer = response.optJSONArray("locations");
                List<String> orphans = new ArrayList<>();
                for (int i = 0; onServer != null && i < onServer.length(); i++) {
                    String id = onServer.optJSONObject(i).optString("location_id");
                    if (!known.contains(id)) {
                        orphans.add(id);
                    }
                }
                // With no orphans, success is reported without any delete call.
                if (orphans.isEmpty()) {
                    complete.onSuccess();
                    return;
                }
                // complete runs after the last delete has answered, whether it succeeded or
                // failed.
                final AtomicInteger remaining = new AtomicInteger(orphans.size());
                for (String id : orphans) {
                    LocationUtils.deleteLocationFromServer(id, new PostCompletionHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (remaining.decrementAndGet() == 0) {
                                complete.onSuccess();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // A failed delete is logged and counted but not reported: the cleanup
                            // is best effort, and complete still gets onSuccess.
                            Logger.eLog("BSFavLocManager", "Orphan not deleted: " + error);
                            if (remaining.decrementAndGet() == 0) {
                                complete.onSuccess();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Only a failed fetch of the server's location list reaches complete as a failure.
                complete.onFailure(error);
            }
        });
    }

    /**
     * A handler that ignores success and logs failure with the action's name, for example
     * "Favorite register failed: …".
     */
    private static CompletionHandler logged(final String what) {
        return new CompletionHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.eLog("BSFavLocManager", "Favorite " + what + " failed: " + error);
            }
        };
    }
}
