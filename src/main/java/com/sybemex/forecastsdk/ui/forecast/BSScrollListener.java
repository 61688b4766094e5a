package com.sybemex.forecastsdk.ui.forecast;

/**
 * Told when the shared vertical offset of the forecast pages changes.
 */
public interface BSScrollListener {
    void scrollValueChanged(float yVal);
}
