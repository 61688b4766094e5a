/*
 * Keeps the device's alerts registration in memory and in the shared preferences file: the
 * subscription id, the active flag and the access key pair. initialize, usually followed by load,
 * must run before any request, since both the preferences and the base URL come from the context.
 * register obtains the subscription id, which the activate, token, ping and key calls then use
 * through devicePath. Every call goes through request, which runs on a thread pool, signs with the
 * access key (trading the app key for a new pair when there is none or the server refuses it) and
 * posts the answer to the main thread.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bradanor.velocityweather.Core.APIClient;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client of the alerts server: the device's registration (subscription id), activation, push
 * token, ping and access keys. Requests are signed with the alert key; answers arrive on the main
 * thread.
 */
public class ServerApi {

    /**
     * Preferences file name shared with BSFavLocManager, which stores the favorites in the same
     * file.
     */
    static final String PREFS = "com.sybemex.forecastsdk.forecast";

    private static ServerApi instance;

    private Context context;
    private String baseUrl;
    private String subscriptionId;
    private boolean alertsActive = false;
    private String accessKey;
    private String accessSecret;
    /**
     * A cached pool gives each request a thread, reusing idle ones, with no limit on how many run
     * at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Handler on the main looper, so every completion callback runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The server refused the request's key (HTTP 401, code invalid_key). */
    static class InvalidKeyException extends IOException {
        InvalidKeyException(String key) {
            super("Access key refused: " + key);
        }
    }

    public static synchronized ServerApi getInstance() {
        if (instance == null) {
            instance = new ServerApi();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        // The base URL ends with a slash, so paths are appended without a leading one, as in
        // "alerts/devices".
        baseUrl = "http://" + this.context.getString(R.string.alertsHostName) + "/";
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void load() {
        SharedPreferences prefs = prefs();
        subscriptionId = prefs.getString("subscriptionId", null);
        alertsActive = prefs.getBoolean("alertsActive", false);
        // A key pair set through setAccessKeys before load takes precedence over the stored pair.
        if (accessKey == null) {
            accessKey = prefs.getString("alertKey", null);
            accessSecret = prefs.getString("alertSecret", null);
        }
    }

    private void save() {
        // Before initialize nothing is written; keys set before then live only in memory.
        if (context != null) {
            prefs().edit().putString("subscriptionId", subscriptionId).putBoolean("alertsActive", alertsActive)
                    .putString("alertKey", accessKey).putString("alertSecret", accessSecret).apply();
        }
    }

    /**
     * Synchronized like send's key read and exchangeKeys, so a request never signs with the key of
     * one pair and the secret of another.
     */
    synchronized void setAccessKeys(String key, String secret) {
        accessKey = key;
        accessSecret = secret;
        save();
    }

    public boolean usingAlerts() {
        return BaronForecast.getInstance().isUsingAlerts();
    }

    public boolean usingVelocity() {
        return BaronForecast.getInstance().isUsingVelocity();
    }

    public boolean hasSubscriptionId() {
        return subscriptionId != null;
    }

    public boolean isAlertsActive() {
        return alertsActive;
    }

    public void register(final CompletionHandler complete) {
        JSONObject body = new JSONObject();
        try {
            body.put("platform", "android");
            // org.json drops a key whose value is null, so a missing token or project number is
            // simply left out of the body.
            body.put("device_token", BaronForecast.getInstance().getDeviceToken());
            body.put("sender_id", BaronForecast.getInstance().getGcmProjectNumber());
        } catch (Exception e) {
            // put fails only on non-finite numbers
        }
        request("POST", "alerts/devices", body, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // State is saved even when the answer lacks a subscription id, so a previously
                // stored id is cleared as well.
                subscriptionId = response.optString("subscription_id", null);
                alertsActive = response.optBoolean("active", false);
                save();
                if (subscriptionId == null) {
                    complete.onFailure(new IOException("Alerts server gave no subscription id."));
                } else {
                    complete.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    /**
     * Turns the device's alerts on. Locations added before then are registered afterwards.
     */
    public void activate(final PostCompletionHandler complete) {
        // devicePath embeds the subscription id, so register must have succeeded first.
        request("POST", devicePath() + "/activate", null, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                alertsActive = response.optBoolean("active", false);
                save();
                // Locations added while alerts were inactive are registered now; the favorites
                // manager skips those already registered.
                if (alertsActive) {
                    BSDeviceManager.getInstance().registerOnServer();
                    BSFavLocManager.getInstance().registerOnServer();
                }
                complete.onSuccess(response);
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        });
    }

    /**
     * Hands the push token the app got to the alerts server.
     */
    public void generateDeviceToken(final CompletionHandler complete) {
        String token = BaronForecast.getInstance().getDeviceToken();
        // A missing token or registration fails at once on the caller's thread, with a message
        // naming which one is missing.
        if (token == null || subscriptionId == null) {
            complete.onFailure(new IllegalStateException(token == null ? "No push token yet." : "Device is not registered for alerts."));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("device_token", token);
        } catch (Exception e) {
            // put fails only on non-finite numbers
        }
        request("PUT", devicePath() + "/token", body, toCompletion(complete));
    }

    void ping(CompletionHandler complete) {
        request("POST", devicePath() + "/ping", null, toCompletion(complete));
    }

    /**
     * Switches to a new key pair and tells the server the device signs with it now.
     */
    void updateAccessKeys(String key, String secret, CompletionHandler complete) {
        // The new pair is stored locally first, so later requests sign with it even if the server
        // update below fails.
        setAccessKeys(key, secret);
        // Without a subscription id there is no device path to notify, so the local switch alone
        // counts as success.
        if (subscriptionId == null) {
            complete.onSuccess();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("access_key", key);
        } catch (Exception e) {
            // put fails only on non-finite numbers
        }
        request("PUT", devicePath() + "/key", body, toCompletion(complete));
    }

    String devicePath() {
        return "alerts/devices/" + subscriptionId;
    }

    /**
     * Adapts a CompletionHandler to the JSON callback by dropping the response body.
     */
    private static PostCompletionHandler toCompletion(final CompletionHandler complete) {
        return new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable error) {
                complete.onFailure(error);
            }
        };
    }

    /**
     * Sends one signed request on a worker thread (method GET, POST, PUT or DELETE; body may be
     * null). A refused key is traded anew from the app key and its shared secret and the request
     * sent once more, unless the app renews keys itself (BaronForecast.disableAccessKeyRegenerate):
     * then its purgedKeyHandler hears of it and the request fails.
     */
    void request(final String method, final String path, final JSONObject body, final PostCompletionHandler complete) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    // The inner try catches only a refused key; every other error, including one
                    // from the retry, falls through to the outer catch.
                    try {
                        response = send(method, path, body);
                    } catch (InvalidKeyException e) {
                        if (BaronForecast.disableAccessKeyRegenerate) {
                            if (BaronForecast.purgedKeyHandler != null) {
                                BaronForecast.purgedKeyHandler.purgeAccessKey();
                            }
                            // Rethrown after the handler runs, so the caller still gets onFailure
                            // with the InvalidKeyException.
                            throw e;
                        }
                        // Retried exactly once: a second refusal, with the new key, is reported as
                        // a failure.
                        exchangeKeys();
                        response = send(method, path, body);
                    }
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            complete.onFailure(e);
                        }
                    });
                    return;
                }
                final JSONObject result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        complete.onSuccess(result);
                    }
                });
            }
        });
    }

    private JSONObject send(String method, String path, JSONObject body) throws Exception {
        String key;
        String secret;
        // Reads both fields, and fetches a pair when there is no key yet, under the same lock that
        // setAccessKeys holds.
        synchronized (this) {
            if (accessKey == null) {
                exchangeKeys();
            }
            key = accessKey;
            secret = accessSecret;
        }
        // The signature covers "key:ts" with ts in seconds; for key K at ts 1000, the signed
        // string is "K:1000".
        long ts = System.currentTimeMillis() / 1000;
        // Key, timestamp and signature travel in the query string of every request, including
        // those that carry a body.
        String query = "?key=" + key + "&ts=" + ts + "&sig=" + APIClient.sign(secret, key + ":" + ts);
        return http(method, baseUrl + path + query, body, key);
    }

    /**
     * Trades the app key and its open shared secret for a new access key and secret.
     */
    private synchronized void exchangeKeys() throws Exception {
        // Runs under the instance lock, so two threads refused at the same moment trade keys one
        // after the other.
        BaronForecast forecast = BaronForecast.getInstance();
        JSONObject body = new JSONObject();
        body.put("open_shared_key_secret", forecast.getAlertSharedSecret());
        // The path is the app key itself followed by "/sharedkey"; the app key is also what an
        // InvalidKeyException from this call names.
        JSONObject keys = http("POST", baseUrl + forecast.getAppKey() + "/sharedkey", body, forecast.getAppKey());
        // getString throws when key or secret is missing, so a malformed answer fails the request
        // and the old pair stays.
        setAccessKeys(keys.getString("key"), keys.getString("secret"));
    }

    private static JSONObject http(String method, String url, JSONObject body, String key) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Allows 15 seconds to connect and 15 seconds for each read of the response.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                // The body must be written before getResponseCode, which sends the request.
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream; read turns a null stream into
            // an empty string.
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Only a 401 whose body mentions invalid_key starts the key trade; any other 401
            // becomes the generic error below.
            if (status == 401 && text.contains("invalid_key")) {
                throw new InvalidKeyException(key);
            }
            if (status >= 400) {
                // The message cuts the URL at the query, so the key and signature stay out of it.
                throw new IOException("Alerts server answered " + status + " to " + method + " " + url.substring(0, url.indexOf('?') < 0 ? url.length() : url.indexOf('?')));
            }
            // An empty or blank body becomes an empty object; text that is not JSON throws a
            // JSONException.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // In finally, so the connection is closed on every path, thrown errors included.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        return new String(APIClient.readAll(in), StandardCharsets.UTF_8);
    }
}
