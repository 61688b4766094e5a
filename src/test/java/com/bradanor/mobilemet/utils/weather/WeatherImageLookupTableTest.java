/*
 * Checks that a lookup started on another thread before the table loads blocks, and that once
 * loadCodes runs it returns the images for code 20.
 */
package com.bradanor.mobilemet.utils.weather;

import static org.junit.Assert.assertEquals;

import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherImageLookupTableTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void aLookupMadeBeforeTheTableLoadsGetsItsImagesOnceItLoads() throws Exception {
        WeatherImageLookupTable.ImageIdTable table = new WeatherImageLookupTable.ImageIdTable();
        FutureTask<WeatherImageLookupTable.WeatherImageIds> lookup = new FutureTask<>(() -> table.get(20));
        Thread caller = new Thread(lookup);
        caller.start();
        // Polls every 5 ms until the caller thread is blocked in WAITING inside get, or has ended,
        // so that loading happens after the lookup began.
        while (caller.isAlive() && caller.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }

        table.loadCodes(Harness.app().getResources(), Harness.app().getPackageName());

        // Weather code 20 maps to wx_storm for the standard day image, and get gives up after 5
        // seconds.
        assertEquals(R.drawable.wx_storm, lookup.get(5, TimeUnit.SECONDS).dayStandard);
    }
}
