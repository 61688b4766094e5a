/*
 * Shows the landing layout for at least 1.5 seconds, then closes without animation once
 * WeatherImageLookupTable reports that it is loaded, checking again every 200 ms until then.
 */
package com.bradanor.mobilemet.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.bradanor.mobilemet.utils.weather.WeatherImageLookupTable;
import com.tennesseevalleynow.R;

public class SplashScreenActivity extends Activity {
    private static final int SPLASH_LENGTH = 1500;
    private final Handler handler = new Handler();
    private final Runnable closeTask = new CloseTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.landing_page);
        handler.postDelayed(closeTask, SPLASH_LENGTH);
    }

    private final class CloseTask implements Runnable {

        @Override
        public void run() {
            // For example, if the table finishes at 1.6 s, the check at 1.5 s fails and the one at
            // 1.7 s closes the screen.
            if(WeatherImageLookupTable.isLoaded()) {
                finish();
                overridePendingTransition(0, 0);
            } else {
                handler.postDelayed(this, 200);
            }
        }
    }
}
