package com.sybemex.forecastsdk.models.Legacy;

/**
 * A favorite location as the first version of the SDK stored it.
 */
public class BSLocationModel_v1 {
    public String uuid;
    public double latitude;
    public double longitude;
    public String title;
    public String address;
    public String adminArea;
}
