/*
 * Shows one location's current weather on a tablet home-page tile and keeps it current. The
 * constructor inflates the layout, collects the child views into a TileViews and registers a
 * listener on the shared BaronForecast; when units change, that listener records the metric choice
 * in the app, redraws and saves options. onBindData stores the location, makes a click select it
 * and switch to the forecast tab, and attaches a weather listener; viewDetached removes that
 * listener. Each current-conditions update posts updateViews to the main thread, which fills the
 * icon, background, alert icon, temperature and names. The feels-like, wind and visibility views
 * are looked up and filled only when isLargeScreen is true, since they stay null otherwise.
 */
package com.bradanor.mobilemet.views.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.bradanor.velocityweather.Utilities.UnitConverter;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tennesseevalleynow.R;

import java.util.GregorianCalendar;

/**
 * A tile view holder that displays the current weather conditions for a location.
 * It shows the icon for the current conditions, the current temp and other weather info as well
 * as nickname and actual name for the location.
 */
public class WeatherConditionViewHolder extends TabletHomePage.BaseTileViewHolder {

	// Our location to fetch the info from
	BSLocationModel location = null;
	/**
	 * Child views are looked up once in the constructor; feelsLike, wind, visibility and extras
	 * stay null unless the screen is large.
	 */
	TileViews views = null;
	private BSWeatherLocationModelListener locationListener;
	private BaronForecastListener unitsListener;
	private boolean awaitingBind = true;
	private int index = 0;
	private String indexText;
	private final GregorianCalendar calendar = new GregorianCalendar();
	// Main Context
	private Context context;
	// Shared prefs
	private SharedPreferences prefs;
	private SybeMexApplication app;
	private String lastText = null;

	public static Bundle args(int index) {
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);

		return bundle;
	}

	/**
	 * Finds every child view once so updateViews can reach them without repeated lookups, then
	 * hooks the tile to unit changes.
	 */
	public WeatherConditionViewHolder(ViewGroup parent, Activity activity) {
		super (LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_weather_tile, parent, false), activity);

		views = new TileViews();

		// Forecast icon
		views.icon = (ImageView) itemView.findViewById(android.support.v4.R.id.icon);

		// Alerts Icon
		views.alertIcon = (ImageView) itemView.findViewById(R.id.alert_icon);
		// Starts hidden; updateViews shows it only while the location has alerts.
		views.alertIcon.setVisibility(View.INVISIBLE);

		// Weather tile Background
		views.background = (ImageView) itemView.findViewById(R.id.forecast_location_background);

		views.timestamp = (TextView) itemView.findViewById(R.id.timestamp);

		// Temperatures
		views.currentTemp = (TextView) itemView.findViewById(R.id.currentTemp);

		//Get label of extra weather details
		if(isLargeScreen(activity))
		{
			// These lookups run only on large screens, so later uses of these four fields are
			// wrapped in isLargeScreen checks to avoid touching null.
			views.feelsLike = (TextView) itemView.findViewById(R.id.feelsLike);
			views.wind = (TextView) itemView.findViewById(R.id.wind);
			views.visibility = (TextView) itemView.findViewById(R.id.visibility);
			views.extras = (LinearLayout) itemView.findViewById(R.id.weatherExtras);
		}

		views.nickName = (TextView)itemView.findViewById(R.id.placeNickName);
		views.actualName = (TextView)itemView.findViewById(R.id.placeActualName);

		BaronForecast forecast = BaronForecast.getInstance();
		if (unitsListener == null)
			unitsListener = new BaronForecastListener() {
				@Override
				public void unitsUpdated() {
					// Any unit setting other than Metric counts as non-metric; the app flag is
					// updated before updateViews so the redraw and the saved options use the new
					// choice.
					if (BaronForecast.getInstance().getUnits() == BaronForecast.BSForecastUnits.Metric)
						app.setUseMetric(true);
					else
						app.setUseMetric(false);

					updateViews();
					SybeMexApplication.getInstance().saveOptions();
				}
			};

		forecast.addUpdateListener(unitsListener);
	}

	@Override
	public void viewDetached() {
		// Unregisters the location listener so a detached holder stops redrawing when that
		// location updates.
		if (location != null)
			location.removeWeatherListener(locationListener);
	}

	public void onBindData(BSLocationModel primaryDataObject) {
		super.onBindData(tile);

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the location field when the click happens, so it selects whichever
				// location was bound last.
				BSActiveLocationManager.getInstance().setSelectedLocation(location.getUuid());

				// Switch to the forecast tab
				app.requestTab(SybeMexApplication.TabType.STD_FORECAST);
			}
		});

		app = SybeMexApplication.getInstance();
		index = 0;
		indexText = Integer.toString(index);
		if(activity != null)
			prefs = activity.getSharedPreferences("WeatherTileConfiguration", Context.MODE_PRIVATE);

		awaitingBind = false;

		// A null argument still replaces location, but then no listener is attached and
		// updateViews is not called here.
		location = primaryDataObject;
		if (primaryDataObject != null) {
			// Created once per holder and reused on later binds; only didUpdateCurrentConditions
			// does anything.
			if (locationListener == null) locationListener = new BSWeatherLocationModelListener() {
				@Override
				public void willUpdateCurrentConditions() {

				}

				@Override
				public void didUpdateCurrentConditions() {
					// Posting to the main looper makes updateViews touch the views on the UI
					// thread, whatever thread the callback comes from.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							updateViews();
						}
					});
				}

				@Override
				public void willUpdateHourlyForecast() {

				}

				@Override
				public void didUpdateHourlyForecast() {

				}

				@Override
				public void willUpdateDailyForecast() {

				}

				@Override
				public void didUpdateDailyForecast() {

				}

				@Override
				public void willUpdateAlerts() {

				}

				@Override
				public void didUpdateAlerts() {

				}

				@Override
				public void willUpdateTodayForecast() {

				}

				@Override
				public void didUpdateTodayForecast() {

				}

				@Override
				public void willUpdateSunEvents() {

				}

				@Override
				public void didUpdateSunEvents() {

				}

				@Override
				public void willUpdateMoonPhases() {

				}

				@Override
				public void didUpdateMoonPhases() {

				}
			};

			// Draws right away so the tile shows the location's current data without waiting for
			// the next update.
			primaryDataObject.addWeatherListener(locationListener);
			updateViews();
		}


		Util.logPageView(this.activity.getApplicationContext(), this);

		if(isLargeScreen(this.activity)){
			views.extras.setVisibility(View.VISIBLE);
			views.feelsLike.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Masks screenLayout down to its size bits and compares against LARGE, so LARGE and XLARGE
	 * give true, SMALL and NORMAL give false, and a null context gives false.
	 */
	private static boolean isLargeScreen(Context context){
		if(context == null)
			return false;

		int screenSize = context.getResources().getConfiguration().screenLayout;
		screenSize &= Configuration.SCREENLAYOUT_SIZE_MASK;

		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * When location or views is null the weather part is skipped; a missing condition shows "---"
	 * placeholders; the name section runs in every case where views exists.
	 */
	void updateViews() {
		if (location != null && views != null) {
			Condition condition = location.getCondition();
			if (condition == null) {
				// Simply configure for missing data
				views.icon.setVisibility(View.INVISIBLE);
				views.alertIcon.setVisibility(View.INVISIBLE);
				views.currentTemp.setText("---");
				if(isLargeScreen(activity)){
					views.feelsLike.setText("---");
					views.wind.setText("---");
					views.visibility.setText("Visibility: ---"+BaronForecast.getInstance().getDistanceLabel(0));
				}
			}
			else {
				// Current conditions icon
				int forecastResId = ImageUtil.getSybeMexIcon(condition.weatherCodeValue, !condition.daylight);
				Util.setIconImage(views.icon, forecastResId);
				views.icon.setVisibility(View.VISIBLE);

				// Get the background for weather and set it
				if (condition != null) {
					final String backgroundUrl = com.bradanor.mobilemet.utils.images.ImageUtil.getBackgroundURLForCondition(condition.weatherCodeValue,
							condition.daylight, activity);
					if (backgroundUrl != null) {
						// Background loading is posted to the main thread, and
						// isValidContextForGlide is checked inside the runnable because the
						// activity may no longer be usable by the time it runs.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (TabletHomePage.BaseTileViewHolder.isValidContextForGlide(activity)) {
									Glide.with(activity).load(backgroundUrl).apply(new RequestOptions().centerCrop())
											.into(views.background);
								}
							}
						});
					}
				}

				// The alert icon shows while the location has at least one alert, and hides again
				// when it has none (alerts expired, or the holder rebound to another location).
				views.alertIcon.setVisibility(location.getAlerts().size() > 0 ? View.VISIBLE : View.INVISIBLE);

				//current temperature
				Units temperatureUnits = BaronForecast.getInstance().getTemperatureUnits();
				if (condition.temperature != null) {
					// The value is converted to the units the forecast is currently set to.
					final double temperature = condition.temperature.getValue(temperatureUnits, temperatureUnits);

					// Rounds to whole degrees, e.g. 72.6 becomes "73º".
					String currentTemp = Math.round(temperature) + "\u00BA";
					views.currentTemp.setText(currentTemp);

					if(isLargeScreen(activity)){
						String feelsText;
						//heat index & wind chill;
						if(condition.heatIndex != null){
							double heatIndex = condition.heatIndex.getValue(temperatureUnits, temperatureUnits);

							if(heatIndex > temperature){
								feelsText = "Feels Like: " + Math.round(heatIndex) + "\u00BA";
							}else{
								feelsText = "Feels Like: " + Math.round(temperature) + "\u00BA";
							}

						}else if(condition.windChill != null){
							double windChill = condition.windChill.getValue(temperatureUnits, temperatureUnits);

							if(windChill < temperature){
								feelsText = "Feels Like: " + Math.round(windChill) + "\u00BA";
							}else{
								feelsText = "Feels Like: " + Math.round(temperature) + "\u00BA";
							}

						}else{
							//nothing for heat index or wind chill use temperature
							feelsText = "Feels Like: " + Math.round(temperature) + "\u00BA";
						}

						views.feelsLike.setText(String.format("%1$s", feelsText));
					}
				}else{
					views.currentTemp.setText("---");
					if(isLargeScreen(activity)){
						views.feelsLike.setText("---");
					}
				}

				if(isLargeScreen(activity)){
					//wind & visibility set views.wind label
					Units windUnits = BaronForecast.getInstance().getWindUnits();
					Units distanceUnits = BaronForecast.getInstance().getDistanceUnits();
					// A missing speed or direction leaves these defaults, so the label reads like
					// "0 <wind label> " with no compass point.
					double windSpd = 0.0;
					String windDir = "";
					if(condition.windSpeed != null)
						windSpd = condition.windSpeed.getValue(windUnits, windUnits);

					if(condition.windDirection != null)
						windDir = UnitConverter.degreesToCompass(condition.windDirection.getSourceValue());
					String windLabel = "" + Math.round(windSpd) + " " + BaronForecast.getInstance().getWindLabel() + " " + windDir;
					views.wind.setText(windLabel);

					if(condition.visibility != null){
						Double visibility = condition.visibility.getValue(distanceUnits, distanceUnits);
						// The rounded value is also passed to getDistanceLabel, so the label is
						// picked for the number actually displayed.
						views.visibility.setText("Visibility: "+ Math.round(visibility) +" "+ BaronForecast.getInstance().getDistanceLabel(Math.round(visibility)));
					}else{
						views.visibility.setText("Visibility: ---"+ BaronForecast.getInstance().getDistanceLabel(0));
					}
				}
			}
		}

		// Set the place name and nickname if available
		if (views != null)
		{
			if (location == null)
			{
				if (views.nickName != null)
					views.nickName.setVisibility(View.GONE);

				if (views.actualName != null)
					views.actualName.setVisibility(View.GONE);

   	       	}
			else
			{
				if (views.nickName != null) {
					views.nickName.setText(this.location.getNickName());
					views.nickName.setVisibility(View.VISIBLE);
				}

				if (views.actualName != null) {
					// The actual name appears only when it exists and differs from the nickname;
					// e.g. nickname "Home" with actual name "Main St" shows both lines, while
					// equal names show only the nickname.
					if (this.location.getActualName() != null && !this.location.getActualName().equals(this.location.getNickName())) {
						views.actualName.setText(this.location.getActualName());
						views.actualName.setVisibility(View.VISIBLE);
					} else
						views.actualName.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void viewRecycled()
	{
	}

	/**
	 * Holder for the tile's child views; each field is null when the layout does not contain that
	 * view.
	 */
	final class TileViews {
		ImageView icon;
		ImageView background;
		ImageView alertIcon;
		TextView timestamp;
		TextView currentTemp;
		TextView feelsLike;
		TextView wind;
		TextView visibility;
		TextView nickName;
		TextView actualName;
		LinearLayout extras;
	}
}
