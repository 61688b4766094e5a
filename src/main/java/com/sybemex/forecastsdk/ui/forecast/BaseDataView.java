package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the forecast page's data views, with the lifecycle hooks the page can pass on.
 */
public class BaseDataView extends LinearLayout {

    public BaseDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
