/*
 * Builds a MoonEvent from JSON holding a "time" string and a "type" of rise, transit or set. A
 * missing key or an unparseable time makes the result null instead of throwing.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonEvent;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class MoonEventParser implements JsonParser2 {

  @Override
  public final Object parse(final JSONObject json) {
    return MoonEventParser.parseMoonEvent(json);
  }

  private static MoonEvent parseMoonEvent(final JSONObject event) {
    try {
      final Date time = IsoDateFormats.get().parse(event.getString("time"));

      String type = MoonEvent.NO_DATA;
      // Matching is case-sensitive, and any other type string keeps NO_DATA while the event is
      // still returned with its time.
      switch (event.getString("type")) {
        case "rise":
          type = MoonEvent.RISE;
          break;
        case "transit":
          type = MoonEvent.TRANSIT;
          break;
        case "set":
          type = MoonEvent.SET;
          break;
      }

      return new MoonEvent(type, time);
    } catch (ParseException | JSONException e) {
      return null;
    }
  }
}
