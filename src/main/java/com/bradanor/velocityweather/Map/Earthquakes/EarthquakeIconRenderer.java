/*
 * Draws a square, half-transparent bitmap of concentric filled circles whose count and size grow
 * with an earthquake's whole-number magnitude, and shares it through the MediaManager bitmap cache
 * keyed by that magnitude.
 */
package com.bradanor.velocityweather.Map.Earthquakes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bradanor.velocityweather.Core.MediaManager;

/**
 * Class that renders an Earthquake symbol according to its characteristics
 *
 */
final class EarthquakeIconRenderer {
	
	static Bitmap renderIcon(Context context, double magnitude) {
		// Magnitudes below 1 become 1 and others are truncated, so 4.7 gives 4, key Earthquake_4
		// and a side of 40 dp (40 times the screen density in pixels).
		int normalizedMagnitude = (int) (magnitude < 1 ? 1 : magnitude);
		String cacheKey = "Earthquake_" + normalizedMagnitude;
		float scale = context.getResources().getDisplayMetrics().density;
		int size = (int) (normalizedMagnitude * 10 * scale);
		Bitmap bitmap = MediaManager.getInstance().getBitmapFromCache(cacheKey);
		
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			paint.setColor(Color.parseColor(normalizedMagnitude > 4 ? "#490303" : "#034912"));
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(128);
			// Ring i has radius 5·i dp, so the outermost ring (5·n dp) is exactly half the side
			// and touches the edges; the fills overlap, so the centre builds up the most colour.
			for(int i = 1; i <= normalizedMagnitude; i++) {
				canvas.drawCircle(size / 2, size / 2, 5 * i * scale, paint);
			}
			MediaManager.getInstance().addBitmapToCache(cacheKey, bitmap);
		}
		
		return bitmap;
	}
}
