/*
 * Holds one place's coordinate, names and time zone together with the weather products last
 * fetched for it. refreshWeatherData starts one request per product in FETCHED through fetch,
 * which builds the query from the coordinate and productPath. Each answer is parsed by store into
 * its field and then announced through notifyWeather, while a shared counter and a first-failure
 * slot decide the single completion call. Core listeners hear moves, renames and zone changes;
 * weather listeners hear willUpdate before each request and didUpdate after a stored answer.
 * Product data, refresh time and listeners are transient, so a reloaded model has no weather until
 * it refreshes.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;
import android.location.Location;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.APIProduct;
import com.bradanor.velocityweather.Core.DataAPIProduct;
import com.bradanor.velocityweather.Core.Parsers.AlertsParser;
import com.bradanor.velocityweather.Core.Parsers.ConditionParser;
import com.bradanor.velocityweather.Core.Parsers.DailyForecastParser;
import com.bradanor.velocityweather.Core.Parsers.HourlyForecastParser;
import com.bradanor.velocityweather.Core.Parsers.MoonPhasesParser;
import com.bradanor.velocityweather.Core.Parsers.SunEventsParser;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.RequestParams;
import com.bradanor.velocityweather.Core.TextAPIProduct;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * One location with its weather products from the velocityweather API. Listeners hear each
 * product's refresh on the thread that fetched it. Saved through Gson: the model's own fields
 * plus the coordinate (see toJson and the JSON constructor).
 */
public class BSWeatherLocationModel extends Location {

    /**
     * Names each product for requests, parsing and listener hooks; TODAYS_FORECAST has no request
     * or parser of its own, and getTodayForecast reads the first daily entry.
     */
    public enum BSWeatherType {
        CURRENT_CONDITIONS,
        HOURLY_FORECAST,
        DAILY_FORECAST,
        TODAYS_FORECAST,
        ALERTS,
        SUN_EVENTS,
        MOON_PHASES
    }

    /**
     * Provider name that every constructor hands to the Location superclass.
     */
    private static final String PROVIDER = "forecastsdk";
    /** A refresh that is not forced is skipped while the last one is younger than this. */
    private static final long REFRESH_INTERVAL = 10 * 60 * 1000;
    /** TODAYS_FORECAST comes with DAILY_FORECAST. */
    private static final BSWeatherType[] FETCHED = {BSWeatherType.CURRENT_CONDITIONS, BSWeatherType.HOURLY_FORECAST,
            BSWeatherType.DAILY_FORECAST, BSWeatherType.ALERTS, BSWeatherType.SUN_EVENTS, BSWeatherType.MOON_PHASES};

    /**
     * Skips every field declared in android.location.Location, so toJsonTree yields only fields of
     * this class and its subclasses; Gson also leaves out transient fields and, by default, null
     * values, which is why string() treats a missing key as null.
     */
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass() == Location.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    /**
     * Holds the local "XXXXX" id from the LatLng constructor until setUuid replaces it.
     */
    private String uuid;
    /**
     * Filled from the title argument, or the v1 title; actualName comes from the address.
     */
    private String nickName;
    private String actualName;
    private String adminArea;
    /** The zone name the weather data gives (with the sun events); null until then. */
    private String timezone;

    /**
     * Weather products are replaced whole by store, never edited in place, so a reference a caller
     * took earlier still points at the previous value.
     */
    private transient Condition condition;
    private transient List<HourlyForecast> hourlyForecast = new ArrayList<>();
    private transient List<DailyForecast> dailyForecast = new ArrayList<>();
    private transient List<Alert> alerts = new ArrayList<>();
    private transient SunEvents sunEvents;
    private transient List<MoonPhase> moonPhases = new ArrayList<>();
    /**
     * Zero means never refreshed, so the first call always passes the interval check; being
     * transient, it is back to zero after loading.
     */
    private transient long lastRefresh = 0;
    /**
     * Copy-on-write lists, so a notification loop walks a snapshot while listeners are added or
     * removed on other threads.
     */
    private final transient CopyOnWriteArrayList<BSWeatherLocationModelListener> weatherListeners = new CopyOnWriteArrayList<>();
    private final transient CopyOnWriteArrayList<BSCoreLocationModelListener> coreListeners = new CopyOnWriteArrayList<>();

    public BSWeatherLocationModel(BSLocationModel_v1 loc_v1) {
        // A migrated favorite has no timezone until sun events arrive, so getTimezone falls back
        // to the device zone.
        super(PROVIDER);
        uuid = loc_v1.uuid;
        setLatitude(loc_v1.latitude);
        setLongitude(loc_v1.longitude);
        nickName = loc_v1.title;
        actualName = loc_v1.address;
        adminArea = loc_v1.adminArea;
    }

    /**
     * A new location gets a local uuid starting with "XXXXX" until the alerts server gives it one.
     */
    public BSWeatherLocationModel(LatLng location, String title, String address, String adminArea, Context ac) {
        super(PROVIDER);
        // A random UUID follows the prefix, giving a 41-character id: five X's and 36 UUID
        // characters.
        uuid = "XXXXX" + UUID.randomUUID().toString();
        setLatitude(location.latitude);
        setLongitude(location.longitude);
        nickName = title;
        actualName = address;
        this.adminArea = adminArea;
    }

    /**
     * Reads the shape toJson writes; latitude and longitude must be present, because json.get
     * returns null for a missing key and getAsDouble would then throw, while the string fields and
     * accuracy may be absent.
     */
    public BSWeatherLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(PROVIDER);
        uuid = string(json, "uuid");
        nickName = string(json, "nickName");
        actualName = string(json, "actualName");
        adminArea = string(json, "adminArea");
        timezone = string(json, "timezone");
        setLatitude(json.get("latitude").getAsDouble());
        setLongitude(json.get("longitude").getAsDouble());
        if (json.has("accuracy")) {
            setAccuracy(json.get("accuracy").getAsFloat());
        }
    }

    /**
     * Maps both a missing key and an explicit JSON null to null; any other primitive goes through
     * getAsString, so a number such as 5 becomes "5".
     */
    private static String string(JsonObject json, String name) {
        JsonElement el = json.get(name);
        return el != null && !el.isJsonNull() ? el.getAsString() : null;
    }

    /**
     * The saved form read back by the JSON constructors.
     */
    public JsonObject toJson() {
        // Serializes the non-transient fields first, then adds the coordinate that the exclusion
        // strategy dropped; accuracy is written only when set, matching the constructor's has
        // check.
        JsonObject json = GSON.toJsonTree(this).getAsJsonObject();
        json.addProperty("latitude", getLatitude());
        json.addProperty("longitude", getLongitude());
        if (hasAccuracy()) {
            json.addProperty("accuracy", getAccuracy());
        }
        return json;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNickName() {
        return nickName;
    }

    public String getActualName() {
        return actualName;
    }

    /**
     * New names, e.g. from geocoding; core listeners hear of it.
     */
    public void setNames(String nickName, String actualName, String adminArea) {
        this.nickName = nickName;
        this.actualName = actualName;
        this.adminArea = adminArea;
        // Listeners hear of the change even when the new names equal the old ones.
        for (BSCoreLocationModelListener listener : coreListeners) {
            listener.locationNameChanged();
        }
    }

    /**
     * Moves the location to a new fix; core listeners hear of it.
     */
    public void setCoordinate(Location fix) {
        setLatitude(fix.getLatitude());
        setLongitude(fix.getLongitude());
        // A fix without accuracy leaves the previous accuracy in place.
        if (fix.hasAccuracy()) {
            setAccuracy(fix.getAccuracy());
        }
        setTime(fix.getTime());
        // Listeners run only after every field is updated, so they read the new coordinate and
        // time.
        for (BSCoreLocationModelListener listener : coreListeners) {
            listener.locationChanged();
        }
    }

    /**
     * The location's own zone, or the device's until the weather data has given it.
     */
    public TimeZone getTimezone() {
        // TimeZone.getTimeZone turns an id that Java does not know into GMT.
        return timezone != null ? TimeZone.getTimeZone(timezone) : TimeZone.getDefault();
    }

    public Condition getCondition() {
        return condition;
    }

    public List<HourlyForecast> getHourlyForecast() {
        return hourlyForecast;
    }

    public List<DailyForecast> getDailyForecast() {
        return dailyForecast;
    }

    public DailyForecast getTodayForecast() {
        // Null until a daily forecast has been stored, as before the first refresh.
        return dailyForecast.isEmpty() ? null : dailyForecast.get(0);
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    public SunEvents getSunEvents() {
        return sunEvents;
    }

    public List<MoonPhase> getMoonPhases() {
        return moonPhases;
    }

    public void addWeatherListener(BSWeatherLocationModelListener listener) {
        // addIfAbsent ignores a listener that is already registered, so each one hears an event
        // once.
        weatherListeners.addIfAbsent(listener);
    }

    public void removeWeatherListener(BSWeatherLocationModelListener listener) {
        weatherListeners.remove(listener);
    }

    public void addCoreLocationListener(BSCoreLocationModelListener listener) {
        coreListeners.addIfAbsent(listener);
    }

    public void removeCoreLocationListener(BSCoreLocationModelListener listener) {
        coreListeners.remove(listener);
    }

    public void refreshWeatherData(boolean force) {
        // Passes no handler, so the refresh runs with nobody hearing its completion.
        refreshWeatherData(force, null);
    }

    /**
     * Fetches every product at once; complete (may be null) hears when all have answered, with
     * the first failure if any.
     */
    public void refreshWeatherData(boolean force, final CompletionHandler complete) {
        long now = System.currentTimeMillis();
        // With lastRefresh at 1,000,000 ms, an unforced call at 1,300,000 is 300,000 ms in and
        // skipped with onSuccess; a call at 1,600,000 is exactly 600,000 in and fetches.
        if (!force && now - lastRefresh < REFRESH_INTERVAL) {
            if (complete != null) {
                complete.onSuccess();
            }
            return;
        }
        // Stamped before the requests start, so unforced calls during a refresh that is still
        // running, or one that failed, are skipped too.
        lastRefresh = now;

        // Six products, so completion fires on the sixth answer, on whichever thread delivered it.
        final AtomicInteger remaining = new AtomicInteger(FETCHED.length);
        // Keeps only the first failure; compareAndSet drops any later ones.
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        for (final BSWeatherType type : FETCHED) {
            // willUpdate goes out before each product's request, even while earlier products are
            // still loading.
            notifyWeather(type, true);
            fetch(type, new APIProduct.Callback<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    // A parse or listener exception counts as this product's failure, so done()
                    // still runs and the count still reaches zero; didUpdate is then not sent for
                    // this product.
                    try {
                        store(type, json);
                        notifyWeather(type, false);
                    } catch (RuntimeException e) {
                        failure.compareAndSet(null, e);
                    }
                    done();
                }

                @Override
                public void onError(Throwable error) {
                    // On an error the previous product stays in place and no didUpdate follows the
                    // earlier willUpdate.
                    failure.compareAndSet(null, error);
                    done();
                }

                private void done() {
                    // Only the call that takes the count to zero reports, so complete hears
                    // exactly once per refresh that fetched; with a null handler the counting
                    // still runs.
                    if (remaining.decrementAndGet() == 0 && complete != null) {
                        if (failure.get() == null) {
                            complete.onSuccess();
                        } else {
                            complete.onFailure(failure.get());
                        }
                    }
                }
            });
        }
    }

    private void fetch(BSWeatherType type, final APIProduct.Callback<JSONObject> callback) {
        RequestParams params = new RequestParams();
        // Locale.US keeps a dot as the decimal mark on any device, so 40.712776 is sent as
        // "40.7128".
        params.put("lat", String.format(Locale.US, "%.4f", getLatitude()));
        params.put("lon", String.format(Locale.US, "%.4f", getLongitude()));
        String path = productPath(type);

        // Hourly answers reach the callback directly through TextAPIProduct; every other product
        // arrives as bytes and is converted below.
        if (type == BSWeatherType.HOURLY_FORECAST) {
            new TextAPIProduct(path, params).request(APIClient.getApiClient(), callback);
            return;
        }
        new DataAPIProduct(path, params) {
        }.request(APIClient.getApiClient(), new APIProduct.Callback<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                JSONObject json;
                try {
                    // The bytes are read as UTF-8 text and parsed; malformed JSON reaches the
                    // caller's onError instead of onResponse.
                    json = new JSONObject(new String(response, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onResponse(json);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The default branch serves MOON_PHASES; TODAYS_FORECAST never reaches here because FETCHED
     * leaves it out.
     */
    private static String productPath(BSWeatherType type) {
        switch (type) {
            case CURRENT_CONDITIONS:
                return "reports/observations/current.json";
            case HOURLY_FORECAST:
                return "reports/forecasts/hourly.json";
            case DAILY_FORECAST:
                return "reports/forecasts/daily.json";
            case ALERTS:
                return "reports/alerts/point.json";
            case SUN_EVENTS:
                return "reports/astronomy/sun.json";
            default:
                return "reports/astronomy/moon.json";
        }
    }

    /**
     * Runs on the callback's thread without locking, and each branch swaps a single field.
     */
    private void store(BSWeatherType type, JSONObject json) {
        switch (type) {
            case CURRENT_CONDITIONS:
                condition = new ConditionParser().parse(json);
                break;
            case HOURLY_FORECAST:
                hourlyForecast = new HourlyForecastParser().parse(json);
                break;
            case DAILY_FORECAST:
                dailyForecast = new DailyForecastParser().parse(json);
                break;
            case ALERTS:
                alerts = new AlertsParser().parse(json);
                break;
            case SUN_EVENTS:
                sunEvents = new SunEventsParser().parse(json);
                // The zone changes only when the answer names one that differs: null to
                // "Europe/Paris" notifies, a repeated "Europe/Paris" does not. This runs before
                // didUpdateSunEvents is sent.
                if (sunEvents != null && sunEvents.timeZone != null && !sunEvents.timeZone.equals(timezone)) {
                    timezone = sunEvents.timeZone;
                    for (BSCoreLocationModelListener listener : coreListeners) {
                        listener.didUpdateTimezone();
                    }
                }
                break;
            default:
                moonPhases = new MoonPhasesParser().parse(json);
                break;
        }
    }

    /**
     * Calls willUpdate (before) or didUpdate (after) for the product on every weather listener.
     */
    private void notifyWeather(BSWeatherType type, boolean before) {
        // The loop walks a snapshot, so a listener added or removed during a callback does not
        // change this pass.
        for (BSWeatherLocationModelListener l : weatherListeners) {
            switch (type) {
                case CURRENT_CONDITIONS:
                    if (before) l.willUpdateCurrentConditions(); else l.didUpdateCurrentConditions();
                    break;
                case HOURLY_FORECAST:
                    if (before) l.willUpdateHourlyForecast(); else l.didUpdateHourlyForecast();
                    break;
                case DAILY_FORECAST:
                    // Today's forecast is the first daily entry, so its hooks go out with the
                    // daily ones, daily first.
                    if (before) {
                        l.willUpdateDailyForecast();
                        l.willUpdateTodayForecast();
                    } else {
                        l.didUpdateDailyForecast();
                        l.didUpdateTodayForecast();
                    }
                    break;
                case ALERTS:
                    if (before) l.willUpdateAlerts(); else l.didUpdateAlerts();
                    break;
                case SUN_EVENTS:
                    if (before) l.willUpdateSunEvents(); else l.didUpdateSunEvents();
                    break;
                default:
                    if (before) l.willUpdateMoonPhases(); else l.didUpdateMoonPhases();
                    break;
            }
        }
    }
}
