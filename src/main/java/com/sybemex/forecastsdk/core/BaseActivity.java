package com.sybemex.forecastsdk.core;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the SDK's activities.
 */
public class BaseActivity extends AppCompatActivity {
}
