package com.sybemex.forecastsdk.controllers;

/**
 * Hears each finished step of the startup chain run by StartupManager.
 */
public interface StartupManagerDelegate {
    void initComplete();

    void loadComplete();

    void registerComplete();

    void enableAlertsComplete();

    void gcmComplete();

    void gpsQueryComplete();

    void gpsStartComplete();

    void weatherFetchComplete();

    void startupComplete();
}
