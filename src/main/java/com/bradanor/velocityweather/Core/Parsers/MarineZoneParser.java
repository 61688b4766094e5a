/*
 * Turns a JSON object into a MarineZone by copying the optional station name, id and coordinates
 * and the optional zone list into a MarineZone builder, then returning the built object. A section
 * that is absent is not set on the builder.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.MarineZone.MarineZone;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarineZoneParser implements JsonParser2 {
  @Override
  public final Object parse(final JSONObject json) {
    final MarineZone.Builder builder = MarineZone.builder();

    final JSONObject station = json.optJSONObject("station");
    if (station != null) {
      builder.nwsOfficeName(station.optString("name", null))
          .nwsOfficeId(station.optString("id", null));

      //Note: Server sends the coordinates in LON/LAT
      final JSONArray coordsJson = station.optJSONArray("coordinates");
      if (coordsJson != null) {
        // Index 1 is read as latitude and index 0 as longitude, so [-90.1, 29.9] becomes
        // LatLng(29.9, -90.1).
        builder.coordinate(new LatLng(coordsJson.optDouble(1), coordsJson.optDouble(0)));
      }
    }

    final JSONArray zonesJson = json.optJSONArray("zones");
    if (zonesJson != null) {
      final List<String> zones = new ArrayList<>();
      for (int i = 0; i < zonesJson.length(); i++) {
        // Entries for which optString falls back to null are skipped, so the list may be shorter
        // than the array.
        final String zone = zonesJson.optString(i, null);
        if (zone != null) {
          zones.add(zone);
        }
      }
      builder.zones(zones);
    }

    return builder.build();
  }
}
