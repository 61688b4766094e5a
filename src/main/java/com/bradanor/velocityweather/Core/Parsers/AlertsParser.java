/*
 * Turns the alerts product into a list of Alert objects in the order sent, with every field kept
 * as text.
 */
package com.bradanor.velocityweather.Core.Parsers;

import com.bradanor.velocityweather.Core.Products.NWS.Alert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alerts in force at a point: {"alerts":{"data":[{"code", "type", "text", "valid_end"}, ...]}}.
 */
public final class AlertsParser implements JsonParser2 {

  @Override
  public final List<Alert> parse(final JSONObject json) {
    final List<Alert> alerts = new ArrayList<>();
    final JSONObject product = json.optJSONObject("alerts");
    final JSONArray data = product != null ? product.optJSONArray("data") : null;
    // A missing product or array gives an empty list, never null.
    if (data == null) {
      return alerts;
    }
    for (int i = 0; i < data.length(); i++) {
      final JSONObject alert = data.optJSONObject(i);
      // Array entries that are not objects are skipped.
      if (alert != null) {
        alerts.add(Alert.builder()
            .code(alert.optString("code", null))
            .type(alert.optString("type", null))
            .text(alert.optString("text", null))
            .validEnd(alert.optString("valid_end", null))
            .build());
      }
    }
    return alerts;
  }
}
