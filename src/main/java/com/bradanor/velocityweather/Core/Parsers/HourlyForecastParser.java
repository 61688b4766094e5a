/*
 * Converts every hour object into an HourlyForecast, then sorts the list by start time so that
 * pages merged out of order come back in sequence. Hours without a start time are kept but moved
 * to the end.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Units;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.bradanor.velocityweather.Utilities.JsonHelper.optDataValue;
import static com.bradanor.velocityweather.Utilities.JsonHelper.optDate;

/**
 * Hourly forecast: {"hourly_forecast":{"meta":{...},"data":[{...}, ...]}}, one entry per hour in
 * the units of {@link ConditionParser}; a paged product, merged by TextAPIProduct. The hours are
 * returned in time order, as merged pages arrive in any order.
 */
public final class HourlyForecastParser implements JsonParser2 {

  @Override
  public final List<HourlyForecast> parse(final JSONObject json) {
    final List<HourlyForecast> forecasts = new ArrayList<>();
    final JSONObject product = json.optJSONObject("hourly_forecast");
    final JSONArray data = product != null ? product.optJSONArray("data") : null;
    if (data == null) {
      // An empty list, not null, when nothing was sent.
      return forecasts;
    }
    for (int i = 0; i < data.length(); i++) {
      final JSONObject hour = data.optJSONObject(i);
      // Entries that are not objects are dropped before sorting.
      if (hour == null) {
        continue;
      }
      forecasts.add(HourlyForecast.builder()
          .validBegin(optDate(hour, "valid_begin", IsoDateFormats.get()))
          .daylight(hour.optBoolean("daylight"))
          .weatherCodeValue(hour.optString("weather_code", null))
          .weatherCodeText(hour.optString("weather_text", null))
          .cloudCoverText(hour.optString("cloud_cover_text", null))
          .cloudCoverValue(optDataValue(hour, "cloud_cover", Units.Percent))
          .temperature(optDataValue(hour, "temperature", Units.Celsius))
          .dewPoint(optDataValue(hour, "dew_point", Units.Celsius))
          .heatIndex(optDataValue(hour, "heat_index", Units.Celsius))
          .windChill(optDataValue(hour, "wind_chill", Units.Celsius))
          .relativeHumidity(optDataValue(hour, "relative_humidity", Units.Percent))
          .precipitationProbability(optDataValue(hour, "precip_probability", Units.Percent))
          .windSpeed(optDataValue(hour, "wind_speed", Units.MetersPerSecond))
          .windDirection(optDataValue(hour, "wind_direction", Units.Degree))
          .windGust(optDataValue(hour, "wind_gust", Units.MetersPerSecond))
          .pressure(optDataValue(hour, "pressure", Units.Millibar))
          .build());
    }
    // Collections.sort is stable, so hours with equal start times keep the order they arrived in.
    Collections.sort(forecasts, new Comparator<HourlyForecast>() {
      @Override
      public int compare(HourlyForecast lhs, HourlyForecast rhs) {
        if (lhs.validBegin == null || rhs.validBegin == null) {
          // A null start sorts after any time: starts [null, 10:00, 09:00] end as [09:00, 10:00,
          // null]; two nulls count as equal.
          return lhs.validBegin == null ? (rhs.validBegin == null ? 0 : 1) : -1;
        }
        return lhs.validBegin.compareTo(rhs.validBegin);
      }
    });
    return forecasts;
  }
}
