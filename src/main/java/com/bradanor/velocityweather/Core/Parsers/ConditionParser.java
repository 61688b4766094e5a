/*
 * Builds one Condition from the conditions product, tagging each number with the unit the server
 * sends, mapping the flight category to a Condition constant and the station to a Station. Plain
 * text fields become null when absent.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Products.Observation.Station;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.bradanor.velocityweather.Utilities.JsonHelper.optDataValue;

/**
 * Current conditions: {"conditions":{"data":{...}}}. Temperatures come in Celsius, speeds in m/s,
 * distances in metres, pressure in millibars, humidity and cloud cover in percent, wind direction
 * in degrees. Returns null when the data is missing.
 */
public final class ConditionParser implements JsonParser2 {

  @Override
  public final Condition parse(final JSONObject json) {
    final JSONObject product = json.optJSONObject("conditions");
    final JSONObject data = product != null ? product.optJSONObject("data") : null;
    // Callers must handle null here, unlike the list parsers, which return empty lists.
    if (data == null) {
      return null;
    }

    // optBoolean gives false when daylight is absent.
    final Condition.Builder builder = Condition.builder()
        .daylight(data.optBoolean("daylight"))
        .rawMetar(data.optString("raw_metar", null))
        .issueTime(data.optString("issue_time", null))
        .weatherCodeValue(data.optString("weather_code", null))
        .weatherCodeText(data.optString("weather_text", null))
        .cloudCoverText(data.optString("cloud_cover_text", null))
        .temperature(optDataValue(data, "temperature", Units.Celsius))
        .dewPoint(optDataValue(data, "dew_point", Units.Celsius))
        .heatIndex(optDataValue(data, "heat_index", Units.Celsius))
        .windChill(optDataValue(data, "wind_chill", Units.Celsius))
        .relativeHumidity(optDataValue(data, "relative_humidity", Units.Percent))
        .pressure(optDataValue(data, "pressure", Units.Millibar))
        .visibility(optDataValue(data, "visibility", Units.Meter))
        .cloudCover(optDataValue(data, "cloud_cover", Units.Percent))
        .cloudCeiling(optDataValue(data, "cloud_ceiling", Units.Meter))
        .windSpeed(optDataValue(data, "wind_speed", Units.MetersPerSecond))
        .windDirection(optDataValue(data, "wind_direction", Units.Degree))
        .windGust(optDataValue(data, "wind_gust", Units.MetersPerSecond));

    // The one-argument optString returns "" for a missing key, so the switch never sees null and a
    // missing or unknown category counts as VFR.
    switch (data.optString("flight_category")) {
      case "MVFR":
        builder.flightCategory(Condition.MVFR);
        break;
      case "IFR":
        builder.flightCategory(Condition.IFR);
        break;
      case "LIFR":
        builder.flightCategory(Condition.LIFR);
        break;
      default:
        builder.flightCategory(Condition.VFR);
    }

    final JSONObject station = data.optJSONObject("station");
    // Without a station object the builder's station is never set.
    if (station != null) {
      // [lon, lat], as the other products send coordinates
      final JSONArray coordinates = station.optJSONArray("coordinates");
      // The array is reversed into LatLng(lat, lon): [-122.4, 37.8] becomes latitude 37.8,
      // longitude -122.4. A station without coordinates gets a null position.
      builder.station(new Station(station.optString("id", null), station.optString("name", null),
          coordinates != null ? new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)) : null));
    }
    return builder.build();
  }
}
