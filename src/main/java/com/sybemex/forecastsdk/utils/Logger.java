package com.sybemex.forecastsdk.utils;

/**
 * The SDK logs through the app's logger.
 */
public class Logger extends com.bradanor.mobilemet.utils.Logger {
}
