/*
 * Converts the earthquakes product into Earthquake objects in the order sent, swapping the
 * coordinate pair, tagging magnitude and depth with their units and parsing the issue time as UTC.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.bradanor.velocityweather.Utilities.JsonHelper.optDataValue;
import static com.bradanor.velocityweather.Utilities.JsonHelper.optDate;

/**
 * Recent earthquakes: {"earthquakes":{"data":[{"id", "coordinates":[lon,lat], "magnitude",
 * "depth" (metres), "issue_time"}, ...]}}.
 */
public final class EarthquakesParser implements JsonParser2 {

  @Override
  public final List<Earthquake> parse(final JSONObject json) {
    final List<Earthquake> earthquakes = new ArrayList<>();
    final JSONObject product = json.optJSONObject("earthquakes");
    final JSONArray data = product != null ? product.optJSONArray("data") : null;
    if (data == null) {
      // Empty list, not null, when the product or array is absent.
      return earthquakes;
    }
    for (int i = 0; i < data.length(); i++) {
      final JSONObject quake = data.optJSONObject(i);
      if (quake == null) {
        continue;
      }
      final JSONArray coordinates = quake.optJSONArray("coordinates");
      earthquakes.add(Earthquake.builder()
          .identifier(quake.optString("id", null))
          .coordinate(coordinates != null ? new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)) : null)
          .magnitude(optDataValue(quake, "magnitude", Units.Magnitude))
          .depth(optDataValue(quake, "depth", Units.Meter))
          .issueTime(optDate(quake, "issue_time", IsoDateFormats.get()))
          .build());
    }
    return earthquakes;
  }
}
