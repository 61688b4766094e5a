package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 8: the forecast tab, a page per location with its conditions, forecast, graph and sun/moon. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTabTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /** The pager's first page, the device location's, once it shows the stub data's Huntsville conditions. */
    private static View devicePage(Fragment forecast) {
        View page = Harness.forecastPage(forecast, 0);
        assertTrue(Harness.waitFor(() -> "74\u00ba".equals(text(page, R.id.tv_currentbasicTemp)), 10000));
        return page;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void assertHuntsvilleForecast(View page) {
        assertEquals("Partly Cloudy", text(page, R.id.tv_currentbasicCondition));
        assertEquals("Severe Thunderstorm Warning and 1 other...", text(page, R.id.tv_alertName));
        // the stub point's 12 forecast hours and 5 days
        assertEquals(12, ((ViewGroup) page.findViewById(R.id.ll_hourly)).getChildCount());
        assertEquals(5, ((ViewGroup) page.findViewById(R.id.ll_daily)).getChildCount());
        assertTrue(text(page, R.id.tv_moonIllum).endsWith("% illuminated"));
    }

    @Test
    public void forecastFromTheSideMenuShowsTheDeviceLocationsWeather() {
        MobileMetActivity main = Harness.launch(null).get();

        Fragment forecast = Harness.showMenuPage(main, "Forecast");

        assertEquals(ForecastViewFragment.class, forecast.getClass());
        assertHuntsvilleForecast(devicePage(forecast));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void forecastDeepLinkOnTabletShowsTheSdkForecastPages() {
        Intent deepLink = new Intent().putExtra("tab", "STD_FORECAST").putExtra("deepLink", true);
        MobileMetActivity main = Harness.launch(deepLink).get();

        Fragment forecast = main.getSupportFragmentManager().findFragmentById(R.id.view_frame);

        assertEquals(BSForecastFragment.class, forecast.getClass());
        assertHuntsvilleForecast(devicePage(forecast));
    }
}
