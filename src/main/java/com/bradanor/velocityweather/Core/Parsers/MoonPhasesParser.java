/*
 * Maps each moon entry to a MoonPhase whose type is one of the MoonPhase constants, with the lit
 * share in percent and the last new moon parsed as a UTC time. Entries keep the order sent.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Units;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.bradanor.velocityweather.Utilities.JsonHelper.optDataValue;
import static com.bradanor.velocityweather.Utilities.JsonHelper.optDate;

/**
 * Moon phases, today first: {"moon":{"data":[{"type", "illuminated" (percent), "last_new_moon"},
 * ...]}}; type is "new", "waxing_crescent", "first_quarter", "waxing_gibbous", "full",
 * "waning_gibbous", "last_quarter" or "waning_crescent".
 */
public final class MoonPhasesParser implements JsonParser2 {

  @Override
  public final List<MoonPhase> parse(final JSONObject json) {
    final List<MoonPhase> phases = new ArrayList<>();
    final JSONObject product = json.optJSONObject("moon");
    final JSONArray data = product != null ? product.optJSONArray("data") : null;
    if (data == null) {
      // A missing product or array yields an empty list.
      return phases;
    }
    for (int i = 0; i < data.length(); i++) {
      final JSONObject phase = data.optJSONObject(i);
      if (phase != null) {
        // The one-argument optString returns "" for a missing type, which phaseType maps to
        // NO_DATA.
        phases.add(MoonPhase.builder(phaseType(phase.optString("type")))
            .illuminated(optDataValue(phase, "illuminated", Units.Percent))
            .lastNewMoon(optDate(phase, "last_new_moon", IsoDateFormats.get()))
            .build());
      }
    }
    return phases;
  }

  /**
   * Exact, case-sensitive match on the eight server names; any other text, "" included, gives
   * NO_DATA, so a new phase name from the server is not an error.
   */
  private static String phaseType(final String type) {
    switch (type) {
      case "new":
        return MoonPhase.NEW;
      case "waxing_crescent":
        return MoonPhase.WAXING_CRESCENT;
      case "first_quarter":
        return MoonPhase.FIRST_QUARTER;
      case "waxing_gibbous":
        return MoonPhase.WAXING_GIBBOUS;
      case "full":
        return MoonPhase.FULL;
      case "waning_gibbous":
        return MoonPhase.WANING_GIBBOUS;
      case "last_quarter":
        return MoonPhase.LAST_QUARTER;
      case "waning_crescent":
        return MoonPhase.WANING_CRESCENT;
      default:
        return MoonPhase.NO_DATA;
    }
  }
}
