/*
 * Tracks two location ids and resolves each to a model through the device manager and the
 * favourite-location manager. The active id is saved under one preferences key, while the selected
 * id lives only in memory. init must come before load, because load reads the context;
 * setActiveLocationId saves only once a context is set. An unknown or missing active id falls back
 * to the device location, and a missing selected id falls back to the active location. Listeners
 * are called only when a model results.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which location the app is about (the active one, saved) and which one the user last picked to
 * look at (the selected one). With no active id set, the device location is active.
 */
public class BSActiveLocationManager {

    private static final String KEY_ACTIVE = "activeLocationId";

    /**
     * Created lazily; getInstance is synchronized so that all threads receive the same object.
     */
    private static BSActiveLocationManager instance;

    /**
     * Holds the application context, so the singleton keeps no activity alive.
     */
    private Context context;
    private String activeLocationId;
    private String selectedLocationId;
    private final CopyOnWriteArrayList<BSActiveLocationManagerListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized BSActiveLocationManager getInstance() {
        if (instance == null) {
            instance = new BSActiveLocationManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Needs init first, because context is null until then. It tells no listeners.
     */
    public void load() {
        activeLocationId = context.getSharedPreferences(ServerApi.PREFS, Context.MODE_PRIVATE).getString(KEY_ACTIVE, null);
    }

    public String getActiveLocationId() {
        return activeLocationId;
    }

    public void setActiveLocationId(String id) {
        // A null id removes the saved key, which makes the device location active.
        activeLocationId = id;
        if (context != null) {
            context.getSharedPreferences(ServerApi.PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACTIVE, id).apply();
        }
        // Listeners get the resolved model, which is the device location when the id is unknown.
        // No one is told when neither model exists.
        BSLocationModel active = getActiveLocation();
        if (active != null) {
            for (BSActiveLocationManagerListener listener : listeners) {
                listener.activeLocationChanged(active);
            }
        }
    }

    public BSLocationModel getActiveLocation() {
        BSLocationModel found = find(activeLocationId);
        return found != null ? found : BSDeviceManager.getInstance().getDeviceLocation();
    }

    public void makeDeviceLocationActive() {
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        // With no device location yet, this clears the active id.
        setActiveLocationId(device != null ? device.getUuid() : null);
    }

    /**
     * The location a tile or list asked to be shown; the forecast pages turn to it.
     */
    public void setSelectedLocation(String uuid) {
        selectedLocationId = uuid;
        // The id is kept even when it resolves to nothing; listeners are told only when it is
        // found.
        BSLocationModel selected = find(uuid);
        if (selected != null) {
            for (BSActiveLocationManagerListener listener : listeners) {
                listener.selectedLocationChanged(selected);
            }
        }
    }

    public BSLocationModel getSelectedLocation() {
        BSLocationModel found = find(selectedLocationId);
        return found != null ? found : getActiveLocation();
    }

    /**
     * Moves the active location, when the list holds it, to the front.
     */
    public void moveActiveToFront(List<BSLocationModel> locations) {
        BSLocationModel active = getActiveLocation();
        if (active == null) {
            return;
        }
        // Only the first match moves, and the list must be mutable. For example, [A, B, C] with B
        // active becomes [B, A, C].
        for (int i = 0; i < locations.size(); i++) {
            if (active.getUuid().equals(locations.get(i).getUuid())) {
                locations.add(0, locations.remove(i));
                return;
            }
        }
    }

    public void addLocationChangeListener(BSActiveLocationManagerListener listener) {
        // Each listener is stored once, and the copy-on-write list lets a listener remove itself
        // during a callback.
        listeners.addIfAbsent(listener);
    }

    public void removeLocationChangeListener(BSActiveLocationManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * The device location takes precedence over a favourite that has the same id.
     */
    private static BSLocationModel find(String id) {
        if (id == null) {
            return null;
        }
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        if (device != null && id.equals(device.getUuid())) {
            return device;
        }
        return BSFavLocManager.getInstance().getLocationForId(id);
    }
}
