/*
 * Sends the velocityweather client's data, text and product-instance requests to the stub server
 * through the shared APIClient. Each request reports through an Answer callback from another
 * thread, and tests block in await, which polls Answer's done flag for up to 15 seconds before
 * reading the response or error. Times go out and come back as UTC strings built by utc(). The
 * radar tile check reads the server's frame files directly to work out the bytes it expects.
 */
package com.bradanor.velocityweather.Core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.tennesseevalleynow.Harness;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The library's API requests against the stub server, signed with the key and secret the app's start sets.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE;
    /**
     * Kept so the tile test can read the stub server's data directory.
     */
    private static StubServer server;

    @BeforeClass
    public static void server() {
        server = Harness.server();
    }

    @Test
    public void dataProductFetchesTheFrameImageAndReportsAMissingOne() throws IOException {
        long step = 10 * MINUTE;
        // Integer division rounds down to the last 10-minute step; for example, 37 minutes 15
        // seconds past the hour becomes 30 minutes past.
        long time = System.currentTimeMillis() / step * step;
        Answer<byte[]> tile = request(time);
        File[] images = new File(server.data, "velocity/frames").listFiles();
        Arrays.sort(images);
        // Frame files are sorted by name and picked by step count modulo their number; with six
        // files and 2,854,321 steps since the epoch, the index is 1.
        assertArrayEquals(Files.readAllBytes(images[(int) (time / step % images.length)].toPath()), tile.await().response);

        // off the product's 10-minute steps: the server has no such frame
        Answer<byte[]> missing = request(time + 5 * MINUTE).await();
        assertNull(missing.response);
        // The error's message is the assertion text, and its cause must be an IOException for the
        // request to count as a missing frame.
        assertTrue(String.valueOf(missing.error), missing.error.getCause() instanceof IOException);
    }

    @Test
    public void textProductMergesItsPages() throws Exception {
        RequestParams params = new RequestParams();
        params.put("lat", String.valueOf(Harness.LAT));
        params.put("lon", String.valueOf(Harness.LON));
        Answer<JSONObject> hourly = new Answer<>();
        // The request fills hourly from another thread; it is read only after await.
        new TextAPIProduct("reports/forecasts/hourly.json", params).request(APIClient.getApiClient(), hourly);

        // two pages of six hours, one after the other
        JSONArray hours = hourly.await().response.getJSONObject("hourly_forecast").getJSONArray("data");
        assertEquals(12, hours.length());
        Date first = utc().parse(hours.getJSONObject(0).getString("valid_begin"));
        for (int i = 0; i < hours.length(); i++) {
            // Each entry must fall exactly i hours after the first, so the pages are joined in
            // order with no gap or repeat.
            assertEquals(new Date(first.getTime() + i * HOUR), utc().parse(hours.getJSONObject(i).getString("valid_begin")));
        }
    }

    @Test
    public void productInstancesListTheFramesOfAnObservedAndAForecastProduct() {
        long now = System.currentTimeMillis();
        Pair<List<ProductInstance>, String> radar = instances("radar").await().response;
        assertEquals(12, radar.first.size());
        ProductInstance newest = radar.first.get(11);
        // The newest frame must lie between eleven minutes before and one minute after now, one
        // minute of slack around the last 10-minute step.
        assertTrue(newest.date.getTime() <= now + MINUTE && newest.date.getTime() > now - 10 * MINUTE - MINUTE);
        // Twelve frames ten minutes apart put the oldest 110 minutes before the newest.
        assertEquals(newest.date.getTime() - 11 * 10 * MINUTE, radar.first.get(0).date.getTime());
        // For this observed product the second element is null.
        assertNull(radar.second);

        // six future hours of the run; the last is left out
        Pair<List<ProductInstance>, String> forecast = instances("radar-forecast").await().response;
        assertEquals(5, forecast.first.size());
        assertTrue(forecast.first.get(0).date.after(new Date(now)));
        // The second element is compared with the UTC string one hour before the first frame.
        assertEquals(forecast.second, utc().format(new Date(forecast.first.get(0).date.getTime() - HOUR)));
    }

    @Test
    public void aForecastRunWhoseTimesHavePassedGivesNoFramesRatherThanAnError() {
        Answer<Pair<List<ProductInstance>, String>> old = instances("radar-forecast-old").await();
        // The stale run still answers through onResponse: no error, an empty list, and a non-null
        // second string.
        assertNull(old.error);
        assertEquals(0, old.response.first.size());
        assertTrue(old.response.second != null);
    }

    /**
     * Asks for one fixed radar tile at the given time and returns at once; callers await the
     * answer.
     */
    private static Answer<byte[]> request(long time) {
        RequestParams params = new RequestParams();
        params.put("time", utc().format(new Date(time)));
        Answer<byte[]> answer = new Answer<>();
        new DataAPIProduct("tiles/radar/Standard-Mercator/7/33/51.png", params) {
        }.request(APIClient.getApiClient(), answer);
        return answer;
    }

    private static Answer<Pair<List<ProductInstance>, String>> instances(String code) {
        Answer<Pair<List<ProductInstance>, String>> answer = new Answer<>();
        new ProductInstancesAPIProduct(code, "Standard-Mercator", 20).request(APIClient.getApiClient(), answer);
        return answer;
    }

    /**
     * A new format on each call, since SimpleDateFormat keeps mutable state and is not safe to
     * share between threads.
     */
    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** What a request answered, on its own thread. */
    static final class Answer<T> implements APIProduct.Callback<T> {
        volatile T response;
        volatile Throwable error;
        /**
         * Each callback writes response or error before setting done, and all three are volatile,
         * so once the test thread sees done the result written before it is visible too.
         */
        private volatile boolean done;

        @Override
        public void onResponse(T response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
            done = true;
        }

        /**
         * Returns this so a call can be chained; fails with "no answer" if neither callback runs
         * within 15 seconds.
         */
        Answer<T> await() {
            assertTrue("no answer", Harness.waitFor(() -> done, 15000));
            return this;
        }
    }
}
