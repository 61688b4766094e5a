/*
 * Builds one DailyForecast per day object, in the order sent, each with its own temperature range
 * and a day and night part filled by parsePart. Numbers are tagged with the units the server
 * sends; times of the parts are parsed with the shared UTC format.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Units;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.bradanor.velocityweather.Utilities.JsonHelper.optDataValue;
import static com.bradanor.velocityweather.Utilities.JsonHelper.optDate;

/**
 * Daily forecast: {"daily_forecast":{"data":[{"description", "temperature_max", "temperature_min",
 * "day":{...}, "night":{...}}, ...]}}, today first, in the units of {@link ConditionParser}.
 */
public final class DailyForecastParser implements JsonParser2 {

  @Override
  public final List<DailyForecast> parse(final JSONObject json) {
    final List<DailyForecast> forecasts = new ArrayList<>();
    final JSONObject product = json.optJSONObject("daily_forecast");
    final JSONArray data = product != null ? product.optJSONArray("data") : null;
    if (data == null) {
      // A missing product or array gives an empty list rather than null.
      return forecasts;
    }
    for (int i = 0; i < data.length(); i++) {
      final JSONObject day = data.optJSONObject(i);
      // Non-object entries are skipped, so list positions may not match array positions.
      if (day == null) {
        continue;
      }
      forecasts.add(DailyForecast.builder()
          .description(day.optString("description", null))
          .temperatureMax(optDataValue(day, "temperature_max", Units.Celsius))
          .temperatureMin(optDataValue(day, "temperature_min", Units.Celsius))
          .daytimeForecast(parsePart(day.optJSONObject("day")))
          .nighttimeForecast(parsePart(day.optJSONObject("night")))
          .build());
    }
    return forecasts;
  }

  /**
   * Converts one half-day object; times use the per-thread format from IsoDateFormats, so several
   * threads can parse at once without sharing a SimpleDateFormat.
   */
  private static DailyForecast.Forecast parsePart(final JSONObject part) {
    if (part == null) {
      return null;
    }
    return DailyForecast.Forecast.builder()
        .description(part.optString("description", null))
        .validBegin(optDate(part, "valid_begin", IsoDateFormats.get()))
        .validEnd(optDate(part, "valid_end", IsoDateFormats.get()))
        .text(part.optString("text", null))
        .weatherCodeValue(part.optString("weather_code", null))
        .weatherCodeText(part.optString("weather_text", null))
        .cloudCoverText(part.optString("cloud_cover_text", null))
        .cloudCoverValue(optDataValue(part, "cloud_cover", Units.Percent))
        .temperature(optDataValue(part, "temperature", Units.Celsius))
        .relativeHumidity(optDataValue(part, "relative_humidity", Units.Percent))
        .precipitationProbability(optDataValue(part, "precip_probability", Units.Percent))
        .windSpeed(optDataValue(part, "wind_speed", Units.MetersPerSecond))
        .windDirection(optDataValue(part, "wind_direction", Units.Degree))
        .windGust(optDataValue(part, "wind_gust", Units.MetersPerSecond))
        .build();
  }
}
