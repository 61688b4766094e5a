/*
 * Plain holder for one alert type's id, code, title, description, category and subscription flag,
 * filled through setters.
 */
package com.sybemex.forecastsdk.models;

/**
 * One alert type of a location's subscription profile on the alerts server.
 */
public class BSSubscription {

    private String uuid;
    private String code;
    private String alertTitle;
    private String description;
    private String category;
    /**
     * Starts false; the boxed setter also accepts null, and isSubscribed then returns that null
     * unchanged.
     */
    private Boolean subscribed = false;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(Boolean subscribed) {
        this.subscribed = subscribed;
    }
}
