package com.sybemex.forecastsdk.utils;

import android.content.Context;

import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;

/**
 * Weather-code images, from the app's weather-code table (wxcodes).
 */
public class ImageUtil {

    public static int getSybeMexIcon(String weatherCode, boolean night) {
        WeatherImageLookupTable.WeatherImageIds ids = WeatherImageLookupTable.get(code(weatherCode));
        return night ? ids.nightStandard : ids.dayStandard;
    }

    /**
     * A resource URL of the code's background, for Picasso or Glide.
     */
    public static String getBackgroundURLForCondition(String weatherCode, boolean daylight, Context context) {
        WeatherImageLookupTable.WeatherImageIds ids = WeatherImageLookupTable.get(code(weatherCode));
        return "android.resource://" + context.getPackageName() + "/" + (daylight ? ids.dayBackground : ids.nightBackground);
    }

    /** A missing or non-numeric code reads as 0, which the table answers with its defaults. */
    private static int code(String weatherCode) {
        try {
            return Integer.parseInt(weatherCode);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
