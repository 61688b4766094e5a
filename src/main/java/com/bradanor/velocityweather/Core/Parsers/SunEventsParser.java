package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;

import org.json.JSONObject;

import static com.bradanor.velocityweather.Utilities.JsonHelper.optDate;

/**
 * Today's sun events: {"sun":{"data":{"type", "tz", "dawn", "rise", "noon", "set", "dusk"}}}; type is
 * "regular", "polar_day", "polar_night" or "polar_twilight", tz the place's zone name, and a time may
 * be missing. Returns null when the data is missing.
 */
public final class SunEventsParser implements JsonParser2 {

  @Override
  public final SunEvents parse(final JSONObject json) {
    final JSONObject product = json.optJSONObject("sun");
    final JSONObject data = product != null ? product.optJSONObject("data") : null;
    if (data == null) {
      return null;
    }

    String type = SunEvents.NO_DATA;
    switch (data.optString("type")) {
      case "regular":
        type = SunEvents.REGULAR;
        break;
      case "polar_day":
        type = SunEvents.POLAR_DAY;
        break;
      case "polar_night":
        type = SunEvents.POLAR_NIGHT;
        break;
      case "polar_twilight":
        type = SunEvents.POLAR_TWILIGHT;
        break;
    }

    return SunEvents.builder(type)
        .timeZone(data.optString("tz", null))
        .dawnTime(optDate(data, "dawn", IsoDateFormats.get()))
        .riseTime(optDate(data, "rise", IsoDateFormats.get()))
        .noonTime(optDate(data, "noon", IsoDateFormats.get()))
        .setTime(optDate(data, "set", IsoDateFormats.get()))
        .duskTime(optDate(data, "dusk", IsoDateFormats.get()))
        .build();
  }
}
