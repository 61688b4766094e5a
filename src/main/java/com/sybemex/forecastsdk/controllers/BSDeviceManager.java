/*
 * A singleton that owns the one device location model. GPS callbacks create it from the first fix
 * and move it with later fixes, and authorisation changes show or hide it. Every change is saved
 * as JSON in the shared preferences file. Creation, enabling and disabling, and each finished
 * geocode are told to listeners. The first fix, and any move beyond MOVE_DISTANCE, refresh the
 * weather and start a background geocode whose result reaches listeners on the main thread. init
 * must run first, since it sets the context and subscribes to GPS.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.utils.Logger;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the device location model: moves it with GPS fixes, geocodes it, registers it for alerts
 * and saves it.
 */
public class BSDeviceManager {

    private static final String KEY_DEVICE = "deviceLocation";
    /** A fix this far (metres) from the model moves it on the alerts server and refreshes its weather. */
    private static final float MOVE_DISTANCE = 1000;

    private static BSDeviceManager instance;

    private Context context;
    private BSDeviceLocationModel deviceLocation;
    private final CopyOnWriteArrayList<BSDeviceManagerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Gson builds the model through its JsonObject constructor, so load uses the model's own
     * parsing instead of reflection.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(BSDeviceLocationModel.class, new JsonDeserializer<BSDeviceLocationModel>() {
        @Override
        public BSDeviceLocationModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return new BSDeviceLocationModel(json.getAsJsonObject(), context);
        }
    }).create();

    /**
     * Connects GPSManager events to this manager: fixes go to deviceLocationUpdated, authorisation
     * turns the model on or off, and start and stop are ignored.
     */
    private final GPSManagerListener gpsListener = new GPSManagerListener() {
        @Override
        public void locationUpdatedWith(Location location) {
            deviceLocationUpdated(location);
        }

        @Override
        public void servicesAuthorized() {
            setEnabled(true);
        }

        @Override
        public void servicesDenied() {
            setEnabled(false);
        }

        @Override
        public void servicesStarted() {
        }

        @Override
        public void servicesStopped() {
        }
    };

    /**
     * Created lazily; getInstance is synchronized so that all threads receive the same object.
     */
    public static synchronized BSDeviceManager getInstance() {
        if (instance == null) {
            instance = new BSDeviceManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Fixes arrive only once this subscription is made.
        GPSManager.getInstance().addGPSListener(gpsListener);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(ServerApi.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved device location; the model already held stays (its listeners with it).
     */
    public void load() {
        // A model already built from a fix is kept, so saved data never replaces it.
        if (deviceLocation != null) {
            return;
        }
        String saved = prefs().getString(KEY_DEVICE, null);
        if (saved != null) {
            // JsonParser throws out of load when the saved text is not valid JSON.
            deviceLocation = gson.fromJson(JsonParser.parseString(saved), BSDeviceLocationModel.class);
        }
    }

    public void save() {
        // There is nothing to save before the first fix or load.
        if (deviceLocation != null) {
            prefs().edit().putString(KEY_DEVICE, deviceLocation.toJson().toString()).apply();
        }
    }

    public BSDeviceLocationModel getDeviceLocation() {
        return deviceLocation;
    }

    public void addDeviceChangeListener(BSDeviceManagerListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeDeviceChangeListener(BSDeviceManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * The first fix makes the model; later ones move it.
     */
    private void deviceLocationUpdated(Location fix) {
        // moved is worked out before any model is made, so the first fix counts as a move. A fix
        // 1500 m away, for example, moves the model, while one 800 m away only updates its
        // coordinates.
        boolean created = deviceLocation == null;
        boolean moved = created || deviceLocation.distanceTo(fix) > MOVE_DISTANCE;
        if (created) {
            deviceLocation = new BSDeviceLocationModel(fix.getLatitude(), fix.getLongitude(), context);
        }
        // The coordinates are set and saved on every fix, however small the change.
        deviceLocation.setCoordinate(fix);
        save();

        // Creation tells listeners and registers with the server. A later large move updates the
        // server only if the model is already registered.
        if (created) {
            for (BSDeviceManagerListener listener : listeners) {
                listener.currentLocationEnabled(deviceLocation);
            }
            registerOnServer();
        } else if (moved && deviceLocation.isRegisteredOnServer()) {
            deviceLocation.updateOnServer(logged("update"));
        }
        if (moved) {
            // Weather is refreshed and the model renamed only after creation or a move beyond
            // MOVE_DISTANCE.
            deviceLocation.refreshWeatherData(true);
            geocode(deviceLocation);
        }
    }

    /**
     * Shows or hides the device location; listeners hear of it.
     */
    public void setEnabled(boolean enabled) {
        // Does nothing before a model exists or when the state already matches, so listeners never
        // hear the same state twice.
        if (deviceLocation == null || deviceLocation.getEnabled() == enabled) {
            return;
        }
        deviceLocation.setEnabled(enabled);
        save();
        for (BSDeviceManagerListener listener : listeners) {
            if (enabled) {
                listener.currentLocationEnabled(deviceLocation);
            } else {
                listener.currentLocationDisabled(deviceLocation);
            }
        }
    }

    /**
     * Registers the device location with the alerts server when it is not yet.
     */
    void registerOnServer() {
        // Does nothing without a model or once the model is registered.
        if (deviceLocation != null && !deviceLocation.isRegisteredOnServer()) {
            deviceLocation.initOnServer(logged("register"));
        }
    }

    /**
     * Names the model from the platform geocoder on a worker thread, then tells the listeners on
     * the main thread (with the old names when the geocoder knows none).
     */
    private void geocode(final BSDeviceLocationModel model) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Geocoder lookups block, which is why this runs on its own thread; it asks
                    // for at most one address.
                    List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(model.getLatitude(), model.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        Address address = found.get(0);
                        String city = address.getLocality();
                        String state = address.getAdminArea();
                        // The display name is "city, state", or just the city when there is no
                        // state; for example, Springfield and Illinois give "Springfield,
                        // Illinois".
                        model.setNames(city, state != null ? city + ", " + state : city, state);
                        save();
                    }
                } catch (Exception e) {
                    // Failures are only logged; listeners are still told below, with the model's
                    // old names.
                    Logger.eLog("BSDeviceManager", "Geocoding failed: " + e);
                }
                // Posts to the main looper, so listener callbacks run on the UI thread whether or
                // not the lookup succeeded.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (BSDeviceManagerListener listener : listeners) {
                            listener.currentLocationGeocoded(model);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a handler that ignores success and logs a failure together with the action name, e.g.
     * "register".
     */
    private static CompletionHandler logged(final String what) {
        return new CompletionHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Throwable error) {
                Logger.eLog("BSDeviceManager", "Device location " + what + " failed: " + error);
            }
        };
    }
}
