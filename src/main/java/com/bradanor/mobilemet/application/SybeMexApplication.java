/*
 * Serves as the process-wide application object that activities reach through the static
 * getInstance. On creation it loads stored options from MyPrefsDatabase, configures the forecast
 * SDK and a BaronWebConnector with keys from string resources, restores the saved place or the
 * device location, and starts GCM registration on its thread pool. It then registers a
 * connectivity receiver. Tab and popup requests go to a single registered handler and are held
 * while paused, then replayed by unpause. Auth keys are read from the prefs database through
 * AuthStore callbacks, so resetAccessKey can regenerate them and rewire the connector and SDK.
 */
package com.bradanor.mobilemet.application;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Pair;

import com.bradanor.android.AndroidBaronWebConnector;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.receivers.ConnectivityChangeReceiver;
import com.bradanor.mobilemet.services.LocationUpdateService;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.AlertConfiguration;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.mobilemet.utils.weather.WeatherDataFetcher;
import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.RegistrationUtils;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.bugsee.library.Bugsee;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.stepleaderdigital.reveal.Reveal;
import com.tennesseevalleynow.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Extends MultiDexApplication so the app can run from more than one dex file; Android creates one
 * instance per process, and onCreate publishes it through instance.
 */
public class SybeMexApplication extends MultiDexApplication {
	private final static String TAG = "BaronWx:App";

	/**
	 * Assigned in onCreate rather than the constructor, so getInstance returns null until the
	 * platform has called onCreate.
	 */
	private static SybeMexApplication instance;

	public boolean startingFromPush = false;
	private MyPrefsDatabase prefsDatabase;
	/**
	 * Pool with 12 core threads, created in onCreate; it runs GCM registration and is handed to
	 * WeatherDataFetcher.
	 */
	private ScheduledThreadPoolExecutor executor;
	private WeatherDataFetcher weatherDataFetcher;
	private BaronWebConnector baronWebConnector;
	private Tracker defaultTracker;
	public SybeMexConfig config;

	/**
	 * Name of the active tab, stored under "active-tab" in the "settings" preferences; it defaults
	 * to the name of STD_FORECAST.
	 */
	private String tabView;

	private boolean usingCurrentLocation = true;
	private boolean alertLocationSet = false;
	private boolean deviceInfoSent = false;

	private boolean useMetric = false;
	private boolean useSatellite = false;
	private boolean showLegends = true;
	private boolean checkForUpdates = true;
	private boolean locationSetup = false;
	private boolean fontsLoaded = false;
	/**
	 * Starts true so that requests made before the tab host calls unpause are queued instead of
	 * delivered.
	 */
	private boolean paused = true;

	private double selectedLatitude;
	private double selectedLongitude;
	private double mapAutoPanLat;
	private double mapAutoPanLon;

	private double alertLat;
	private double alertLon;

	private int selectedProduct = -1;
	private int tabIndex;
	/**
	 * Remains -1 when no alert credentials are stored, because onCreate only overwrites it when
	 * credentials are found.
	 */
	private int saftnetId = -1;
	private long timestamp = 0;
	private Location deviceLocation = null;
	private LatLng[] alertLocations = null;

	private String locationName = null;
	private String country = null;
	private String locationId = "";
	/**
	 * -1 means no popup is waiting; any other id is replayed by unpause.
	 */
	private int pendingPopupMessage = -1;

	private HashMap<String, Typeface> fontCache;
	private OnTabRequestHandler tabRequestHandler = null;
	private OnPushNotificationHandler pushNotificationHandler = null;

	private final Util.ProgressBarManager progressBarManager = new Util.ProgressBarManager();

	private Location lastLocation = null;

	/**
	 * Only its ordinal is persisted by saveOptions, and nothing in this class changes it from
	 * NONE.
	 */
	private GPSManager.UpdatePrecision updatePrecision = GPSManager.UpdatePrecision.NONE;

	public enum TabType {
		STD_MAP,
		STD_ALERTS,
		STD_WEB,
		STD_EXTWEB,
		STD_TILES,
		STD_RSS,
		STD_MEDIA,
		STD_UGC,
		STD_RSS_ARTICLE,
		STD_TWITTER,
		STD_FORECAST,
	};

	/**
	 * Receives the requests delivered by requestTab and requestPopupMessage once tab requests are
	 * unpaused.
	 */
	public interface OnTabRequestHandler {
		public void onTabRequested(TabType type);
		public void onPopupMessageRequested(int id);
	}

	public interface OnPushNotificationHandler {
		public void onPushNotification();
	}

	// Tab requested while tab requests are paused; shown when they are unpaused.
	private TabType pendingTab = null;

	/**
	 * Created in the constructor, so it is bound to the thread that builds the application, which
	 * on Android is the main thread; delayed tab requests and the weather fetcher post to it.
	 */
	private Handler handler = new Handler();
	private boolean resetInProgress = false;
	/**
	 * Sized in the constructor to one slot per UpdateRequestSource value, which is five slots.
	 */
	private int[] requestCounts;
	/**
	 * Guards the key regeneration in resetAccessKey.
	 */
	private Object lock = new Object();

	public static SybeMexApplication getInstance() {
		return instance;
	}

	/**
	 * Runs before onCreate, when no Context resources are available yet, so it only sets up
	 * in-memory fields.
	 */
	public SybeMexApplication() {
		super();
		this.alertConfiguration = null;

		this.requestCounts = new int[UpdateRequestSource.values().length];

		this.fontCache = new HashMap<String, Typeface>();

		pendingPopupMessage = -1;
		tabHostCookie = 0;
	}
	

	/**
	 * Set the handler that will be called when the user wants to activate a tab.
	 * Tab requests are paused until unpause() is called.
	 */
	public void setTabRequestHandler(OnTabRequestHandler tabRequestHandler) {
		this.tabRequestHandler = tabRequestHandler;

		// Because of this, a newly attached tab host receives nothing until it calls unpause.
		pause();
	}

	/**
	 * Returns false only when no handler is registered. While paused it keeps just the latest
	 * type, so two requests made while paused leave only the second one to be shown.
	 */
	public boolean requestTab(final TabType type) {
		if (tabRequestHandler != null) {
			if (paused) {
				pendingTab = type;
			} else {
				tabRequestHandler.onTabRequested(type);
			}

			return true;
		}

		return false;
	}

	/**
	 * Unlike requestTab, it also queues the id when no handler is set, and it returns false in
	 * both of those cases; a later unpause delivers the stored id.
	 */
	public boolean requestPopupMessage(final int messageId) {
		if (tabRequestHandler == null || paused) {
			pendingPopupMessage = messageId;
			return false;
		}
		else {
			tabRequestHandler.onPopupMessageRequested(messageId);
			return true;
		}
	}

	public boolean isTabHostRunning() {
		return tabRequestHandler != null;
	}

	/**
	 * Posts to the main-thread handler after delay milliseconds; the paused check runs when the
	 * post fires, not when it is scheduled.
	 */
	public void requestTabDelayed(final TabType tab, int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestTab(tab);
			}
		}, delay);
	}

	/**
	 * Pause tab requests
	 */
	public void pause() {
		paused = true;
	}

	/**
	 * Unpause tab requests, and if requesting a tab, display it
	 */
	public void unpause() {
		paused = false;
		// paused is cleared first so that the replayed requestTab reaches the handler instead of
		// being queued again.
		if (pendingTab != null) {
			requestTab(pendingTab);
			pendingTab = null;
		}
		// The pending id is reset after the call, so each queued popup is replayed at most once.
		if (pendingPopupMessage != -1) {
			requestPopupMessage(pendingPopupMessage);
			pendingPopupMessage = -1;
		}
	}

	/**
	 * Will prevent the app from activating the requested tab the next time
	 * tab requests are unpaused.
	 */
	public void clearRequestedTab() {
		pendingTab = null;
	}

	/**
	 * Counts the cookies issued by getTabHostCookie; checkTabHostCookie accepts only the most
	 * recently issued one.
	 */
	private int tabHostCookie = 0;

	/**
	 * Each call issues a new value (1, 2, 3 and so on), which makes every earlier cookie fail
	 * checkTabHostCookie.
	 */
	public int getTabHostCookie() {
		tabHostCookie++;
		return tabHostCookie;
	}

	/**
	 * While no cookie has been issued, the first cookie checked is adopted and accepted. For
	 * example, with the counter at 0, a check of 7 sets the counter to 7 and returns true, and a
	 * later check of 3 returns false.
	 */
	public boolean checkTabHostCookie(int cookie) {
		if (tabHostCookie == 0) {
			tabHostCookie = cookie;
			return true;
		}

		return cookie == tabHostCookie;
	}

	/**
	 * Set a listener to receive network connection state changing events....
	 */
	public void setConnectionListener(final ConnectivityChangeReceiver.ConnectionChangeListener listener) {
		// Stored in a static field of the receiver class, so it applies process-wide and replaces
		// any listener set before.
		ConnectivityChangeReceiver.connectionReceiverListener = listener;
	}

	/**
	 * Set the push notification handler...
	 */
	public void setPushNotificationHandler(final OnPushNotificationHandler pushNotificationHandler) {
		this.pushNotificationHandler = pushNotificationHandler;
	}

	/**
	 * Notify the handler that we got a push. Returns true if the callback exists, and false otherwise...
	 */
	public boolean notifyPushNotificationHandler() {
		if (pushNotificationHandler != null) {
			pushNotificationHandler.onPushNotification();
			return true;
		}

		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.iLog("BSCombo!", "Initializing SybeMexApplication");

		FlurryAgent.init(this, this.getString(R.string.flurryApiKey));

		instance = this;
		WeatherImageLookupTable.load(this.getResources(), this.getPackageName());
		prefsDatabase = new MyPrefsDatabase(this);
		executor = new ScheduledThreadPoolExecutor(12);
		// The forecast SDK singleton gets its app key, alert secret and GCM project number from
		// string resources before registration or any web API call uses it.
		RegistrationUtils.initializeServerApi(getApplicationContext());
		BaronForecast.getInstance().setAppKey(getString(R.string.baronKeystoreKey));
		BaronForecast.getInstance().setAlertSharedSecret(getString(R.string.baronKeystoreOpenSecret));
		BaronForecast.getInstance().setGcmProjectNumber(getString(R.string.gcmProjectNumber));
		String hostName = this.getString(R.string.hostName);
		String secretKey = this.getString(R.string.oldBaronKeystoreKey);

		// The "settings" file holds the active tab and the note bar mode; every other option comes
		// from MyPrefsDatabase.
		SharedPreferences preferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE);

		tabView = preferences.getString("active-tab", TabType.STD_FORECAST.toString());

		final MyPrefsDatabase.Options options = prefsDatabase.getOptions();
		// These fields are copied before startWebApi runs, because it reads useMetric to choose
		// the SDK units.
		useMetric = options.useMetric;
		tabIndex = options.tabIndex;
		useSatellite = options.useSatellite;
		selectedProduct = options.selectedProduct;
		showLegends = options.showLegends;
		// This goes through the static instance set above; it applies the stored units, so it
		// follows the options.
		SybeMexApplication.getInstance().startWebApi();

		// A stored place needs a non-empty id and a name; otherwise the device location is used.
		// Both paths pass active as false, so no map pan is requested at start-up, and both call
		// saveOptions, which rewrites the options just read.
		if (options.placeId.length() > 0 && options.placeName != null) {
			this.selectLocation(options.placeId, options.placeName, options.placeLat, options.placeLon, options.placeCountry, false);
		}
		else {
			this.selectCurrentLocation(false);
		}

		MyPrefsDatabase.AlertCredentials credentials = prefsDatabase.getAlertCredentials(hostName, secretKey);
		if (credentials != null) {
			this.saftnetId = credentials.saftnetID;
		}

		hostName = this.getString(R.string.hostName);
		secretKey = this.getString(R.string.oldBaronKeystoreKey);
		credentials = prefsDatabase.getAlertCredentials(hostName, secretKey);

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		RegistrationTask registrationTask = new RegistrationTask(gcm);

		// Registration runs on the shared executor; AsyncTask then applies its result to the SDK
		// on the main thread in onPostExecute.
		Util.executeTask(this.getExecutor(), registrationTask, new Void[0]);

		// Defaults to 0 when the mode was never saved.
		noteBarTempMode = preferences.getInt("noteBarPreferences", 0);

		Logger.iLog("BSCombo!", "loadOptions finished");

		loadConfig();

		//Register connectivity change receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered on the application, so it stays for the life of the process;
		// this class never unregisters it.
		this.registerReceiver(new ConnectivityChangeReceiver(), intentFilter);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public void enableBugsee() {
		HashMap<String, Object> bugseeOptions = new HashMap<String, Object>();
		bugseeOptions.put("UseSdCard", false);
		bugseeOptions.put("NotificationBarTrigger", false);
		Bugsee.launch(this, "YOUR_BUGSEE_APP_TOKEN", bugseeOptions);
	}

	/**
	 * Finds this process's name by matching its pid among the running app processes, then takes
	 * the part after ':' as the sub-process name. For example, "pkg:bg" yields "bg" and counts as
	 * background, while "pkg" yields "" and counts as foreground. If the pid is not found, the
	 * name stays "" and the process counts as foreground.
	 */
	public void loadConfig() {
		int pid = android.os.Process.myPid();
		String procName = "";
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				procName = processInfo.processName;
				break;
			}
		}

		int processIndex = procName.indexOf(':');
		String processName = processIndex != -1 ? procName.substring(processIndex + 1) : "";

		boolean isBackground = processName.equals("bg");

		Logger.iLog(TAG, String.format("App created (%s)", isBackground ? "background" : "foreground"));

		// Only the foreground process starts LocationUpdateService, and only when "enabled" is
		// true in the "AlertConfiguration" preferences. It alone builds config, so config stays
		// null in the background process.
		if (!isBackground) {
			SharedPreferences alertPrefs = getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE);
			if (alertPrefs.getBoolean("enabled", false)) {
				Intent updateIntent = new Intent(this, LocationUpdateService.class);
				startService(updateIntent);
			}

			config = new SybeMexConfig();
		}

		Logger.iLog("BSCombo!", "loadConfig finished");
	}

	public void startWebApi() {
		// The connector must exist before applySdkConfiguration and setVelocitySDKUrls run,
		// because both read its private access key secret.
		baronWebConnector = createWebConnector();
		applySdkConfiguration();
		setVelocitySDKUrls();

		// Metric maps to SDKConfiguration.measurementSystem 0 and standard maps to 1, matching the
		// units set on the forecast SDK.
		if (useMetric){
			BaronForecast.getInstance().setForecastUnits(BaronForecast.BSForecastUnits.Metric);
			SDKConfiguration.measurementSystem = 0;
		}
		else {
			BaronForecast.getInstance().setForecastUnits(BaronForecast.BSForecastUnits.Standard);
			SDKConfiguration.measurementSystem = 1;

		}
	}

	public void startWeatherFetcher() {
		// Uses whichever connector startWebApi created last, so it must run after startWebApi.
		weatherDataFetcher = new WeatherDataFetcher(baronWebConnector, executor, handler, this);
	}

	public void continueLoading() {
		String apiKey = this.getString(R.string.revealApiKey);

		// Reveal is started only when the revealApiKey resource has text.
		if (apiKey != null && apiKey.length() > 0) {
			Reveal reveal = Reveal.getInstance();
			reveal.setAPIKey(apiKey);
			reveal.start(this);
		}
	}

	/**
	 * Synchronized so that concurrent callers share one lazily created tracker built from the
	 * global_tracker XML.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (defaultTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			defaultTracker = analytics.newTracker(R.xml.global_tracker);
		}

		return defaultTracker;
	}

	/**
	 * Does nothing until startWebApi has created a connector. It installs an AuthStore whose
	 * getAuth rereads the keys from the prefs database on every call. That getAuth also reapplies
	 * SDKConfiguration and sets the forecast SDK's alert keys, so all three follow the newest
	 * stored pair. It returns null when no keys are stored.
	 */
	public void refreshWebApiForNewAuthKeys() {
		if (this.baronWebConnector != null) {
			final String authKey = this.getString(R.string.baronKeystoreKey);
			final String secretKey = this.getString(R.string.baronKeystoreOpenSecret);
			final String hostName = this.getString(R.string.hostName);

			BaronWebConnector.AuthStore store = new BaronWebConnector.AuthStore() {
				@Override
				public BaronWebConnector.Auth getAuth(){
					Pair<String, String> keys = SybeMexApplication.this.prefsDatabase.getAuth(hostName, authKey);
					if(keys != null) {
						SybeMexApplication.this.applySdkConfiguration();
						Logger.eLog(TAG, "refreshWebApiForNewAuthKeys: ACCESS KEY UPDATED: " + keys.first);
						BaronForecast.getInstance().setAlertKeys(keys.first, keys.second);
						return new BaronWebConnector.Auth(keys.first, keys.second);
					}

					return null;
				}
			};

			this.baronWebConnector.setAuthStore(store);
		}
	}
	public void setVelocitySDKUrls(){
		String privateAccessKey = getString(R.string.privateAccessKey);
		// getBaronWebConnector must already return a connector, which startWebApi ensures by
		// creating one first.
		BaronForecast.getInstance().setForecastKeys(privateAccessKey, getBaronWebConnector().getPrivateAccessKeySecret());
	}
	/**
	 * Reset the access token
	 */
	public void resetAccessKey(String accessKey) {
		String authKey = this.getString(R.string.baronKeystoreKey);
		String hostName = this.getString(R.string.hostName);
		Pair<String, String> keys = this.getPrefsDatabase().getAuth(hostName, authKey);
		// With no keys stored, the rejected key is not one of ours either.
		if (null == keys || !accessKey.equals(keys.first)) {
			return;
		}

		if (resetInProgress) {
			return;
		}
		synchronized (lock) {
			resetInProgress = true;
			// Generates the new pair, rereads it and rewires the connector's AuthStore before
			// logging the old and new keys.
			this.getPrefsDatabase().generateNewAuthKeys(authKey, hostName);
			Pair<String, String> newKeys = this.getPrefsDatabase().getAuth(hostName, authKey);
			refreshWebApiForNewAuthKeys();
			Logger.eLog(TAG, "resetAccessKey: ACCESS KEY UPDATED: " + keys.first + " to " + newKeys.first);

			// With alerts active, the notifications library is told of the new pair asynchronously
			// and only logs the outcome. Otherwise the alert keys are set directly and
			// SDKConfiguration is reapplied.
			if (BaronForecast.getInstance().isBaronAlertsActive()) {
				BaronForecast.getInstance().updateAccessKeys(newKeys.first, newKeys.second, new CompletionHandler() {
					@Override
					public void onSuccess() {
						Logger.eLog(TAG, "Succeded at updating notifications lib access keys");
					}

					@Override
					public void onFailure(Throwable ex) {
						Logger.eLog(TAG, "Failed at updating notifications lib access keys");
					}
				});
			}
			else {
				BaronForecast.getInstance().setAlertKeys(newKeys.first, newKeys.second);
				applySdkConfiguration();
			}
			resetInProgress = false;
		}
	}

	/**
	 * Requires baronWebConnector to be set. It clears the SDK host list and refills it from
	 * velocityWeatherEndPoints in array order, so repeated calls do not accumulate duplicate
	 * hosts.
	 */
	private void applySdkConfiguration() {
		com.bradanor.velocityweather.Core.SDKConfiguration.setKeyAndSecret(
				(getString(R.string.privateAccessKey)),
				baronWebConnector.getPrivateAccessKeySecret());

		String[] velocityWeatherEndPoints = getResources().getStringArray(R.array.velocityWeatherEndPoints);
		com.bradanor.velocityweather.Core.SDKConfiguration.apiHostsController.clear();
		for (String endPoint : velocityWeatherEndPoints) {
			com.bradanor.velocityweather.Core.SDKConfiguration.apiHostsController.add(endPoint);
		}
	}

	public void saveOptions() {
		// locationId is "" when the device location is selected. commit writes synchronously, so a
		// caller on the main thread waits for the disk.
		prefsDatabase.setOptions(useMetric, tabIndex, locationId, useSatellite, selectedProduct, showLegends, updatePrecision.ordinal());

		SharedPreferences.Editor editor = this.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		editor.putString("active-tab", tabView);
		editor.commit();
	}

	private BaronWebConnector createWebConnector() {
		final String authKey = this.getString(R.string.baronKeystoreKey);
		final String secretKey = this.getString(R.string.baronKeystoreOpenSecret);
		final String hostName = this.getString(R.string.hostName);
		final String alertsHostName = this.getString(R.string.alertsHostName);
		final String mobileHostName = this.getString(R.string.mobileHostName);
		final String keystoreHostName = this.getString(R.string.keystoreHostName);
		final String ugcHostName = this.getString(R.string.ugcHostName);
		final String privateAccessKey = this.getString(R.string.privateAccessKey);

		StringBuilder sb = new StringBuilder();
		// Builds a user agent of the form app name/version Android/release maker/model, for
		// example "App/1.2 Android/9 Maker/Phone". The version falls back to "Unknown" when the
		// package lookup fails.
		sb.append(getString(R.string.app_name)).append("/");

		String appVersion = "Unknown";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		sb.append(appVersion).append(" Android/").append(Build.VERSION.RELEASE).append(" ").append(Build.MANUFACTURER).append("/").append(Build.MODEL);
		String userAgent = sb.toString();

		// This store only reads the keys and returns null when none are stored. Unlike the store
		// installed by refreshWebApiForNewAuthKeys, it leaves the SDK untouched.
		BaronWebConnector.AuthStore store = new BaronWebConnector.AuthStore() {
			@Override
			public BaronWebConnector.Auth getAuth() {
				Pair<String, String> keys = SybeMexApplication.this.prefsDatabase.getAuth(hostName, authKey);
				if (keys != null) {
					return new BaronWebConnector.Auth(keys.first, keys.second);
				}

				return null;
			}
		};

		return new AndroidBaronWebConnector(store, hostName, alertsHostName, mobileHostName, keystoreHostName, ugcHostName, authKey, secretKey, userAgent, privateAccessKey);
	}

	public boolean getUseMetric() {
		// Reads the units from the forecast SDK rather than the useMetric field, so it reflects
		// what startWebApi last applied. setUseMetric alone changes only the field and its stored
		// value.
		return  (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric) ? true : false;
	}

	public void setUseMetric(boolean in) {
		useMetric = in;
		saveOptions();
	}

	/**
	 * Persisted on its own under "noteBarPreferences" in "settings", not through saveOptions.
	 */
	private int noteBarTempMode = 0;

	public int getNoteBarTempMode() {
		return noteBarTempMode;
	}

	public void setNoteBarTempMode(int in) {
		noteBarTempMode = in;
		SharedPreferences.Editor editor = this.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		editor.putInt("noteBarPreferences", noteBarTempMode);
		editor.commit();
	}

	public boolean getCheckForUpdates() {
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean in) {
		checkForUpdates = in;
	}

	public int getSelectedProduct() {
		return selectedProduct;
	}

	public void setSelectedProduct(int in) {
		// Skips saveOptions when the value is unchanged.
		if (in == selectedProduct)
			return;

		selectedProduct = in;
		saveOptions();
	}

	public boolean getUseSatellite() {
		return useSatellite;
	}

	public void setUseSatellite(boolean in) {
		useSatellite = in;
		saveOptions();
	}

	public boolean getShowLegends() {
		return showLegends;
	}

	public void setShowLegends(boolean in) {
		showLegends = in;
		saveOptions();
	}

	public String getTabView(){
		return this.tabView;
	}

	public void setTabView(String tab){
		this.tabView = tab;
		saveOptions();
	}

	public boolean isDeviceInfoSent() {
		return deviceInfoSent;
	}

	public void deviceInfoSent() {
		// Kept only in memory, so it is false again after the process restarts.
		deviceInfoSent = true;
	}

	public void setSaftnetID(int in) {
		// Kept only in memory here; onCreate reloads it from the stored alert credentials.
		saftnetId = in;
	}

	public int getSaftnetID() {
		return saftnetId;
	}

	public ScheduledThreadPoolExecutor getExecutor() {
		return executor;
	}

	public WeatherDataFetcher getWeatherDataFetcher() {
		return weatherDataFetcher;
	}

	public BaronWebConnector getBaronWebConnector() {
		return baronWebConnector;
	}

	public MyPrefsDatabase getPrefsDatabase(){
		return prefsDatabase;
	}

	public Location getDeviceLocation() {
		// Asks BSDeviceManager on every call; the deviceLocation field is only a snapshot taken by
		// selectCurrentLocation.
		return BSDeviceManager.getInstance().getDeviceLocation();
	}

	public boolean isUsingCurrentLocation()
	{
		return usingCurrentLocation;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getLocationID() {
		// Comes from the SDK's active location rather than the locationId field, and is "" when no
		// location is active.
		if (BSActiveLocationManager.getInstance().getActiveLocation() != null) {
			return BSActiveLocationManager.getInstance().getActiveLocation().getUuid();
		}

		return "";
	}

	public String getCountry() {
		return country;
	}

	public double getSelectedLatitude() {
		return selectedLatitude;
	}

	public double getSelectedLongitude() {
		return selectedLongitude;
	}

	public void setMapPanDestination(double lat, double lon) {
		// Raises a one-shot flag that the map consumes through isMapAutoPanRequested.
		mapAutoPanRequested = true;
		mapAutoPanLat = lat;
		mapAutoPanLon = lon;
	}

	private boolean mapAutoPanRequested = false;

	/**
	 * Reads the flag without clearing it.
	 */
	public boolean getIsMapAutoPanRequested() {
		return mapAutoPanRequested;
	}

	/**
	 * Returns the flag and clears it, so only the first caller after setMapPanDestination sees
	 * true.
	 */
	public boolean isMapAutoPanRequested() {
		final boolean out = mapAutoPanRequested;
		mapAutoPanRequested = false;

		return out;
	}

	public double getMapAutoPanLat() {
		return mapAutoPanLat;
	}

	public double getMapAutoPanLon() {
		return mapAutoPanLon;
	}
	
	public LatLng[] getAlertLocations() {
		return alertLocations;
	}
	
	public double getAlertLat() {
		return alertLat;
	}
	
	public double getAlertLon() {
		return alertLon;
	}

	public void setAlertLocations(LatLng[] locations) {
		alertLocationSet = true;
		alertLocations = locations;
	}
	
	public void setAlertLocation(double lat, double lon) {
		alertLocationSet = true;
		alertLat = lat;
		alertLon = lon;
	}

	public void clearAlertLocation() {
		// Lowers only the flag; the stored point and locations stay and are still returned by
		// their getters.
		alertLocationSet = false;
	}

	public boolean isAlertLocationSet() {
		return alertLocationSet;
	}

	/**
	 * With active set to true, it also requests a map pan to the place. The place's fields are
	 * saved through saveOptions, which stores only the id, not the name or coordinates.
	 */
	public void selectLocation(final String placeId, final String placeName, final double latitude, final double longitude, final String country, final boolean active) {
		usingCurrentLocation = false;
		locationName = placeName;
		locationId = placeId;
		selectedLatitude = latitude;
		selectedLongitude = longitude;
		this.country = country;

		if (active) {
			setMapPanDestination(selectedLatitude, selectedLongitude);
		}

		saveOptions();
		startRequestedLocationUpdates(false);
	}

	/**
	 * With no device fix, the selected coordinates become 0,0 and no pan is requested even when
	 * active is true. Name, id and country are cleared, and the SDK's device location is made
	 * active before the options are saved.
	 */
	public void selectCurrentLocation(final boolean active) {
		usingCurrentLocation = true;

		deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();
		if (deviceLocation == null) {
			selectedLatitude = 0;
			selectedLongitude = 0;
		}
		else {
			selectedLatitude = deviceLocation.getLatitude();
			selectedLongitude = deviceLocation.getLongitude();
		}
		locationName = null;
		locationId = "";
		country = null;

		if (active && deviceLocation != null) {
			setMapPanDestination(selectedLatitude, selectedLongitude);
		}

		BSActiveLocationManager.getInstance().makeDeviceLocationActive();

		saveOptions();
		startRequestedLocationUpdates(false);
	}

	public void requestLocationUpdates(final UpdateRequestSource source) {
	}

	/**
	 * Prefixes the message with a label for the source; a null source gets no prefix.
	 */
	public void debugPrintUpdateRequestSource(final UpdateRequestSource source, final String message) {
		String location = "";
		if (source == UpdateRequestSource.SERVICE) {
			location += "Service ";
		}
		else if (source == UpdateRequestSource.LANDING_PAGE) {
			location += "Landing Page ";
		}
		else if (source == UpdateRequestSource.MAPVIEW) {
			location += "MapView ";
		}
		else if (source == UpdateRequestSource.TABHOST){
			location += "TabHost ";
		}
		else if (source == UpdateRequestSource.UGC) {
			location += "UGC ";
		}

		Logger.dLog(TAG, location + message );
	}

	public void cancelLocationUpdates(final UpdateRequestSource source) {
	}

	public void startRequestedLocationUpdates(final Boolean startup) {
	}

	public Util.ProgressBarManager getProgressBarManager() {
		return progressBarManager;
	}

	private AlertConfiguration alertConfiguration = null;

	/**
	 * Created on the first call with the current connector and whether GPSManager reports GPS;
	 * later calls return that same object.
	 */
	public AlertConfiguration getAlertConfiguration() {
		if (alertConfiguration == null)
			alertConfiguration = new AlertConfiguration(this, baronWebConnector, GPSManager.getInstance().hasGPS());

		return alertConfiguration;
	}

	/**
	 * Caches the Typeface for each asset path after its first successful load. On any failure it
	 * returns Typeface.DEFAULT without caching it, so the next call tries the asset again.
	 */
	public Typeface getFont(String assetPath) {
		try {
			if (fontCache.containsKey(assetPath)) {
				return fontCache.get(assetPath);
			}

			Typeface typeface = Typeface.createFromAsset(getAssets(), assetPath);
			if (typeface != null) {
				fontCache.put(assetPath, typeface);
				return typeface;
			}
		} catch (Exception e) {
			// ignore
		}
		return Typeface.DEFAULT;
	}

	/**
	 * The number of values here sets the size of requestCounts.
	 */
	public enum UpdateRequestSource {
		SERVICE, LANDING_PAGE, TABHOST, UGC, MAPVIEW
	}

	/**
	 * Register with GCM...
	 */
	private class RegistrationTask extends AsyncTask {
		final SybeMexApplication application;
		final ResultCallback callback;
		final GoogleCloudMessaging messaging;

		private boolean registrationDone = false;

		RegistrationTask(final GoogleCloudMessaging messaging) {
			this.application = SybeMexApplication.this;
			this.messaging = messaging;
			this.callback = null;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return registerWithGcm();
		}

		@Override
		protected void onPostExecute(Object object) {
			String currentRegistrationId = (String) object;
			if(currentRegistrationId != null) {
				Util.logEvent(application.getApplicationContext(), "Switching GCM key with updated registration ID");
				Logger.iLog(TAG, "Switching GCM key with updated registration ID");
				BaronForecast.getInstance().setDeviceToken(currentRegistrationId);
			}
		}

		/**
		 * An IOException is printed and yields null, so onPostExecute leaves the SDK's device
		 * token unchanged.
		 */
		private String registerWithGcm() {
			String regId = null;
			try {
				String senderId = application.getString(R.string.gcmProjectNumber);

				regId = messaging.register(senderId);

			} catch (IOException e) {
				e.printStackTrace();
			}

			return regId;
		}
	}

	interface ResultCallback {
	}
}
