package com.bradanor.velocityweather.Core.Products;

import static org.junit.Assert.assertArrayEquals;

import android.util.Pair;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LegendTest {
    @Test
    public void colorsFollowTheItems() {
        Legend legend = new Legend("C39-0x0302-0", "Standard-Mercator", Arrays.asList(
                new Pair<>(0xFF00FF00, "5 dBZ"), new Pair<>(0xFFFF0000, "60 dBZ")));
        assertArrayEquals(new int[]{0xFF00FF00, 0xFFFF0000}, legend.getColors());
    }
}
