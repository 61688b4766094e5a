// Stand-in for MPAndroidChart (not served here): the chart's drawing area.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
