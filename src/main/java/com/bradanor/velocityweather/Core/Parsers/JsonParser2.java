package com.bradanor.velocityweather.Core.Parsers;

import org.json.JSONObject;

/**
 * Turns a product's JSON into its model object.
 */
public interface JsonParser2 {
  Object parse(JSONObject json);
}
