package com.bradanor.mobilemet.utils.images;

import android.content.Context;

/**
 * Condition images of the app; the forecast SDK picks them.
 */
public class ImageUtil {
    public static String getBackgroundURLForCondition(String weatherCode, boolean daylight, Context context) {
        return com.sybemex.forecastsdk.utils.ImageUtil.getBackgroundURLForCondition(weatherCode, daylight, context);
    }
}
