/*
 * Runs WeatherMapView inside a Robolectric activity against the harness's stub server and checks
 * how its animation loads and shows frames: tiled radar (TMS), the future-radar image of the whole
 * visible area (WMS), and the earthquakes layer. Each test makes its view with map(), which
 * records it so closeTheMaps destroys it afterwards. Results are read in three ways: through the
 * animation listener (frames and states), from the text Robolectric's shadow canvas records when a
 * view is drawn, and from CountingTMS and CountingWMS, which override the download hooks to count
 * requests per time. Downloads run on worker threads, so the tests poll with Harness.waitFor and
 * its timeouts.
 */
package com.bradanor.velocityweather.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.APIProduct;
import com.bradanor.velocityweather.Core.Parsers.EarthquakesParser;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.RequestParams;
import com.bradanor.velocityweather.Core.TextAPIProduct;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.bradanor.velocityweather.Utilities.TMS.TileInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.tennesseevalleynow.Harness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The weather map's animation: the radar played frame by frame from its tiles, the earthquakes layer, and the
 * download workers of the tiled (TMS) and area (WMS) layers, as the map tab uses them (radar and future radar).
 */
@RunWith(RobolectricTestRunner.class)
public class MapAnimationTest {
    /**
     * Both values are in milliseconds.
     */
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE;

    /**
     * These are the views map() creates, destroyed after each test.
     */
    private final List<WeatherMapView> views = new ArrayList<>();

    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @After
    public void closeTheMaps() {
        for (WeatherMapView view : views) {
            // Destroying each view stops its animation and workers, so they don't carry over into
            // the next test.
            view.onDestroy();
        }
    }

    @Test
    public void radarPlaysItsFramesInTurnDrawnFromTheirTiles() {
        WeatherMapView view = map(7, 320, 320);
        TMSProductLayer radar = new TMSProductLayer("radar", "Standard-Mercator");
        view.addLayer(radar, new LayerOptions());
        // The listener may add entries from another thread while the test thread reads them, and
        // copy-on-write lists allow both without a ConcurrentModificationException.
        List<Integer> states = new CopyOnWriteArrayList<>();
        List<Date> shown = listen(view, states);

        // When the animation is stopped, toggling starts it; the states list shows it passing
        // through LOADING first.
        view.toggleAnimation();
        assertEquals(WeatherMapView.ANIMATION_PLAYING, view.getAnimationState());
        // A looping animation shows the same frames again, so the TreeSet removes repeats and the
        // wait ends at 12 distinct times.
        assertTrue(Harness.waitFor(() -> new TreeSet<>(shown).size() >= 12, 30000));

        // the twelve radar times, ten minutes apart, each loaded whole
        List<Date> frames = new ArrayList<>(new TreeSet<>(shown));
        assertEquals(12, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            // The frames are 10 minutes apart, so frame 3 must be the first frame's time plus 30
            // minutes.
            assertEquals(frames.get(0).getTime() + i * 10 * MINUTE, frames.get(i).getTime());
            assertTrue(radar.isFrameExist(new ProductInstance(frames.get(i), frames.get(i))));
        }
        // the shown frame is drawn over the map tile by tile
        int tiles = radar.getFramesCount(Collections.singletonList(new ProductInstance(frames.get(0), frames.get(0))));
        assertTrue(tiles > 0);
        assertEquals(tiles, count(overlay(view), "Bitmap for "));

        view.stopAnimation();
        assertEquals(WeatherMapView.ANIMATION_STOPPED, view.getAnimationState());
        // Stopping clears the overlay, so no tile is drawn any more.
        assertEquals(0, count(overlay(view), "Bitmap for "));
        // Only the first two states and the last one are checked, because more changes can come
        // between them while playing.
        assertEquals(Arrays.asList(WeatherMapView.ANIMATION_LOADING, WeatherMapView.ANIMATION_PLAYING), states.subList(0, 2));
        assertEquals(WeatherMapView.ANIMATION_STOPPED, (int) states.get(states.size() - 1));
    }

    @Test
    public void panningThePlayingMapBringsTheRadarOfTheNewArea() {
        WeatherMapView view = map(7, 256, 256);
        view.addLayer(new TMSProductLayer("radar", "Standard-Mercator"), new LayerOptions());
        view.toggleAnimation();
        // The wait ends once at least one drawn tile overlaps the 256 by 256 screen.
        assertTrue(Harness.waitFor(() -> tilesOnScreen(overlay(view), 256) > 0, 15000));

        // four degrees north: the first view's tiles are all below the screen now
        view.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(Harness.LAT + 4, Harness.LON), 7)));
        // At zoom 7 the world is 32768 px wide, so 4 degrees is about 364 px before the Mercator
        // stretch, more than the screen's 256. Any tile seen on screen now must therefore belong
        // to the new area.
        assertTrue(Harness.waitFor(() -> tilesOnScreen(overlay(view), 256) > 0, 10000));
        assertEquals(WeatherMapView.ANIMATION_PLAYING, view.getAnimationState());
    }

    @Test
    public void futureRadarPlaysItsForecastHoursAsImagesOfTheVisibleArea() {
        WeatherMapView view = map(7, 256, 256);
        WMSProductLayer future = new WMSProductLayer("radar-forecast", "Standard-Mercator");
        view.addLayer(future, new LayerOptions());
        List<Date> shown = listen(view, new CopyOnWriteArrayList<>());

        // The time is taken before playing starts, so every forecast hour shown must come after
        // it.
        long now = System.currentTimeMillis();
        view.toggleAnimation();
        assertTrue(Harness.waitFor(() -> new TreeSet<>(shown).size() >= 5, 30000));

        // the forecast hours to come (the run's last is left out), each one image over the whole map
        List<Date> frames = new ArrayList<>(new TreeSet<>(shown));
        assertEquals(5, frames.size());
        // The first forecast frame falls within the coming hour.
        assertTrue(frames.get(0).getTime() > now && frames.get(0).getTime() <= now + HOUR);
        // The forecast frames are an hour apart, so the fifth is four hours after the first.
        assertEquals(frames.get(0).getTime() + 4 * HOUR, frames.get(4).getTime());
        String drawn = overlay(view);
        assertEquals(1, count(drawn, "Bitmap for "));
        // A single bitmap at the origin, as large as the 256 by 256 view, is the one image for the
        // whole area.
        assertTrue(drawn, drawn.contains("at (0.0,0.0) with height=256.0 and width=256.0"));
    }

    @Test
    public void movingTheMapPausedWhileItsFramesLoadShowsThemAgain() throws InterruptedException {
        WeatherMapView view = map(7, 256, 256);
        CountingTMS radar = new CountingTMS();
        view.addLayer(radar, new LayerOptions());
        view.toggleAnimation();
        // the user holds the time slider at the start while the frames load
        view.seekAnimation(0);
        // The check waits until the workers have started asking for tiles.
        assertTrue(Harness.waitFor(() -> radar.requests() > 0, 15000));
        // There are 12 radar times, each needing one tile download per tile that covers the view.
        int parts = 12 * radar.getFramesCount(Collections.singletonList(at(System.currentTimeMillis())));
        // This polls until every tile has been requested, or gives up after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; radar.requests() < parts && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Thread.sleep(200);

        // and moves the map before the app has heard that they are in
        view.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(Harness.LAT + 1, Harness.LON), 7)));
        // After the move, tiles for the new area must be drawn even though the animation is not
        // playing.
        assertTrue(Harness.waitFor(() -> count(overlay(view), "Bitmap for ") > 0, 15000));
        // The animation is still paused after the move, where the seek left it.
        assertEquals(WeatherMapView.ANIMATION_PAUSED, view.getAnimationState());
    }

    @Test
    public void recentStrongEarthquakesBecomeMarkersWithTheirDetails() throws Exception {
        // This view is larger, 320 by 480 at zoom 6, so all the stub's earthquakes fit on it.
        WeatherMapView view = map(6, 320, 480);
        final AtomicReference<JSONObject> reply = new AtomicReference<>();
        // The earthquake list is fetched through the same API client the app uses. Errors are
        // ignored, so a failed request shows up only as a timeout in the wait below.
        new TextAPIProduct("reports/earthquakes/all.json", new RequestParams()).request(APIClient.getApiClient(),
                new APIProduct.Callback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        reply.set(response);
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
        assertTrue(Harness.waitFor(() -> reply.get() != null, 15000));
        EarthquakesLayer quakes = new EarthquakesLayer();
        view.addLayer(quakes, new EarthquakesLayerOptions(new EarthquakesParser().parse(reply.get())));

        // of four: magnitude 3.1 is too weak and the one of 96 hours ago too old; 10 dp of icon per magnitude
        int density = (int) Harness.app().getResources().getDisplayMetrics().density;
        // Magnitude 5.2 gives a 50 dp icon and a magnitude 4 quake a 40 dp icon.
        String five = "Bitmap (" + 50 * density + " x " + 50 * density + ")", four = "Bitmap (" + 40 * density + " x " + 40 * density + ")";
        String onMap = drawn(view.getMapView());
        assertEquals(1, count(onMap, five));
        assertEquals(1, count(onMap, four));

        LatLng strongest = new LatLng(33.12, -87.02);
        // The tap lands on the strongest quake's epicentre, which opens its info window.
        tap(view, strongest);
        TextView details = view.getMapView().findViewById(R.id.wm_infoWindow_TextView_subtitle);
        assertTrue(details.getText().toString(), details.getText().toString().startsWith("ID: us7000a0z4"));
        assertTrue(details.getText().toString(), details.getText().toString().contains("Magnitude 5.2"));

        // its frame: each icon stands on its epicentre
        Progress progress = new Progress();
        ProductInstance now = new ProductInstance(new Date(), new Date());
        // The quakes load at once, since progress is checked right after the call returns.
        quakes.prepareFrames(Collections.singletonList(now), progress);
        assertEquals(1, progress.loaded);
        List<DrawOperation> operations = quakes.getAnimationData(now);
        assertEquals(2, operations.size());
        Point epicentre = view.getMap().getProjection().toScreenLocation(strongest);
        boolean found = false;
        for (DrawOperation operation : operations) {
            DrawOperation.Bitmap icon = (DrawOperation.Bitmap) operation;
            // Each icon stands with its bottom centre on the epicentre. For example, at density 1
            // an epicentre at x 160 gives a 50 px icon a left edge of 135.
            found |= icon.bitmap.getWidth() == 50 * density && icon.left == epicentre.x - icon.bitmap.getWidth() / 2
                    && icon.top == epicentre.y - icon.bitmap.getHeight();
        }
        assertTrue(found);

        // With a minimum of 5 only the 5.2 quake stays, so the 40 dp icon is removed.
        quakes.setMinMagnintude(5);
        onMap = drawn(view.getMapView());
        assertEquals(1, count(onMap, five));
        assertEquals(0, count(onMap, four));

        // a second layer asked for a month of quakes before its list loaded: the one of 96 hours ago shows too
        EarthquakesLayer month = new EarthquakesLayer();
        // The maximum age is in hours: 30 times 24 is 720 hours, which includes the quake from 96
        // hours ago.
        month.setMaxAge(30 * 24);
        view.addLayer(month, new EarthquakesLayerOptions(new EarthquakesParser().parse(reply.get())));
        onMap = drawn(view.getMapView());
        // The first layer still shows only its 50 dp icon. The month layer adds its own 50 dp and
        // 40 dp icons plus the older quake, whose icon is also 40 dp, so each size appears twice.
        assertEquals(2, count(onMap, five));
        assertEquals(2, count(onMap, four));
    }

    @Test
    public void aFailedDownloadIsTriedAgainAfterAPauseAndThenGivenUp() {
        WeatherMapView view = map(7, 256, 256);
        CountingTMS radar = new CountingTMS();
        CountingWMS future = new CountingWMS();
        view.addLayer(radar, new LayerOptions());
        view.addLayer(future, new LayerOptions());
        // times the products do not have: the server answers 404
        ProductInstance noTiles = at(System.currentTimeMillis() / (10 * MINUTE) * 10 * MINUTE - 5 * MINUTE);
        // Half past the coming hour falls between the hourly forecast frames.
        ProductInstance noFrame = at(System.currentTimeMillis() / HOUR * HOUR + 90 * MINUTE);
        int tiles = radar.getFramesCount(Collections.singletonList(noTiles));
        Progress radarProgress = new Progress(), futureProgress = new Progress();

        long start = System.currentTimeMillis();
        radar.prepareFrames(Collections.singletonList(noTiles), radarProgress);
        future.prepareFrames(Collections.singletonList(noFrame), futureProgress);
        // Progress reaches the total even though every download fails, so a given-up frame still
        // counts as done.
        assertTrue(Harness.waitFor(() -> radarProgress.loaded == tiles && futureProgress.loaded == 1, 15000));

        // LOAD_ATTEMPTS tries have LOAD_ATTEMPTS - 1 pauses between them, so the whole run can't
        // be shorter than that.
        assertTrue(System.currentTimeMillis() - start >= (AnimationLayer.LOAD_ATTEMPTS - 1) * AnimationLayer.RETRY_DELAY_MS);
        // Each tile is tried LOAD_ATTEMPTS times and then given up.
        assertEquals(AnimationLayer.LOAD_ATTEMPTS * tiles, radar.requests(noTiles));
        assertEquals(AnimationLayer.LOAD_ATTEMPTS, future.requests(noFrame));
        // Tiles that never downloaded don't mark the frame as present.
        assertFalse(radar.isFrameExist(noTiles));
    }

    @Test
    public void aNewPreparationStopsTheDownloadsOfTheOldOne() {
        WeatherMapView view = map(7, 256, 256);
        CountingTMS radar = new CountingTMS();
        CountingWMS future = new CountingWMS();
        view.addLayer(radar, new LayerOptions());
        view.addLayer(future, new LayerOptions());
        // The latest 10-minute boundary is taken as the newest radar time, and the hour as the
        // forecast run.
        long latest = System.currentTimeMillis() / (10 * MINUTE) * 10 * MINUTE;
        long run = System.currentTimeMillis() / HOUR * HOUR;
        // Ten minutes before the latest time is a real radar time, so its tiles download.
        ProductInstance noTiles = at(latest - 5 * MINUTE), tiled = at(latest - 10 * MINUTE);
        ProductInstance noFrame = at(run + 90 * MINUTE), frame = at(run + HOUR);

        // A null listener is allowed when the progress doesn't matter.
        radar.prepareFrames(Collections.singletonList(noTiles), null);
        future.prepareFrames(Collections.singletonList(noFrame), null);
        // The wait makes sure the old workers are already failing before the new preparation
        // starts.
        assertTrue(Harness.waitFor(() -> radar.requests(noTiles) > 0 && future.requests(noFrame) > 0, 10000));
        Progress radarProgress = new Progress(), futureProgress = new Progress();
        radar.prepareFrames(Collections.singletonList(tiled), radarProgress);
        future.prepareFrames(Collections.singletonList(frame), futureProgress);
        int tiles = radar.getFramesCount(Collections.singletonList(tiled));
        assertTrue(Harness.waitFor(() -> radarProgress.loaded == tiles && futureProgress.loaded == 1, 15000));
        assertTrue(radar.isFrameExist(tiled));
        // A WMS frame draws as a single operation.
        assertEquals(1, future.getAnimationData(frame).size());

        // the old workers have stopped: no more tries of the missing times
        int radarTries = radar.requests(noTiles), futureTries = future.requests(noFrame);
        // Waiting one and a half retry delays is longer than one pause, so any surviving old
        // worker would have tried again by now.
        Harness.waitFor(() -> false, AnimationLayer.RETRY_DELAY_MS * 3 / 2);
        assertEquals(radarTries, radar.requests(noTiles));
        assertEquals(futureTries, future.requests(noFrame));
        // At most one try per tile and exactly one try for the frame means the old workers stopped
        // before their first retry.
        assertTrue(radarTries <= tiles && futureTries == 1);
    }

    @Test
    public void aFrameThatArrivesAfterTheMapMovedIsNotShownOverTheNewArea() {
        WeatherMapView view = map(7, 256, 256);
        CountingWMS future = new CountingWMS();
        view.addLayer(future, new LayerOptions());
        // The next full hour is a forecast time, so this frame does exist.
        ProductInstance frame = at(System.currentTimeMillis() / HOUR * HOUR + HOUR);
        // The closed gate holds the download until the test opens it.
        future.gate = new CountDownLatch(1);
        Progress progress = new Progress();
        future.prepareFrames(Collections.singletonList(frame), progress);
        // The request has started and is now blocked at the gate.
        assertTrue(Harness.waitFor(() -> future.requests(frame) > 0, 10000));

        // the user moves the map while the frame of the first area downloads
        view.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(Harness.LAT + 1, Harness.LON), 7)));
        // This waitFor on a condition that never holds is simply a 200 ms pause.
        Harness.waitFor(() -> false, 200);
        assertEquals(0, future.getAnimationData(frame).size());
        future.gate.countDown();
        // The frame still counts as loaded for progress, even though it is thrown away below.
        assertTrue(Harness.waitFor(() -> progress.loaded == 1, 10000));
        // The frame was made for the earlier area, so it is dropped rather than drawn over the new
        // one.
        assertEquals(0, future.getAnimationData(frame).size());

        // the new area gets a frame of its own
        Progress again = new Progress();
        // Preparing again downloads a new frame for the area shown now.
        future.prepareFrames(Collections.singletonList(frame), again);
        assertTrue(Harness.waitFor(() -> again.loaded == 1, 10000));
        // The count includes the earlier request, so two means exactly one new download.
        assertEquals(2, future.requests(frame));
        assertEquals(1, future.getAnimationData(frame).size());
    }

    /** A map view of the given size on a screen, its camera over the stub data's place. */
    private WeatherMapView map(final float zoom, int width, int height) {
        // A bare Activity is enough for a host; the view is given a fixed size through the layout
        // params.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        final WeatherMapView view = new WeatherMapView(activity.get());
        views.add(view);
        activity.get().setContentView(view, new ViewGroup.LayoutParams(width, height));
        // The MapView lifecycle calls are forwarded by hand here, as a hosting activity would.
        view.onCreate(null);
        activity.start().resume().visible();
        view.onResume();
        // The array gives the lambda a flag it can set, since a local variable captured by a
        // lambda has to be effectively final.
        final boolean[] ready = new boolean[1];
        view.getMapAsync(map -> {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(Harness.LAT, Harness.LON), zoom)));
            ready[0] = true;
        });
        // The map is usable only once the camera is set and the view has been laid out with a
        // width.
        assertTrue(Harness.waitFor(() -> ready[0] && view.getMapView().getWidth() > 0, 5000));
        // A short pause lets the moved camera settle before the test begins.
        Harness.waitFor(() -> false, 200);
        return view;
    }

    /** The frames the view's animation shows, as they come; its states go to states. */
    private static List<Date> listen(WeatherMapView view, final List<Integer> states) {
        final List<Date> shown = new CopyOnWriteArrayList<>();
        view.setOnAnimationListener(new WeatherMapView.OnAnimationListener() {
            @Override
            public void onAnimationFrame(Date date, int progress) {
                shown.add(date);
            }

            @Override
            public void onAnimationStateChanged(int state) {
                states.add(state);
            }
        });
        return shown;
    }

    /** What the view's animation overlay draws now. */
    private static String overlay(WeatherMapView view) {
        // The overlay is taken to be the view's child at index 1, so changing the order in which
        // WeatherMapView adds its children breaks every overlay check.
        return drawn(view.getChildAt(1));
    }

    private static String drawn(View view) {
        // The canvas has no bitmap; Robolectric's shadow keeps a text description of each draw
        // call, which the tests then search.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    /** How many of the drawn images lie (partly) on a square screen of the given size. */
    private static int tilesOnScreen(String drawn, int size) {
        // This pulls the position and size of each drawn bitmap out of the shadow's description.
        Matcher m = Pattern.compile("at \\((-?[0-9.]+),(-?[0-9.]+)\\) with height=([0-9.]+) and width=([0-9.]+)").matcher(drawn);
        int n = 0;
        while (m.find()) {
            float x = Float.parseFloat(m.group(1)), y = Float.parseFloat(m.group(2));
            // A tile counts if its rectangle overlaps the screen at all. For example, a 256 px
            // tile at x -300 ends at -44 and is off screen.
            if (x < size && x + Float.parseFloat(m.group(4)) > 0 && y < size && y + Float.parseFloat(m.group(3)) > 0) {
                n++;
            }
        }
        return n;
    }

    private static int count(String text, String part) {
        int n = 0;
        // Searching again from i + 1 also counts overlapping occurrences.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    private static void tap(WeatherMapView view, LatLng place) {
        Point p = view.getMap().getProjection().toScreenLocation(place);
        long t = SystemClock.uptimeMillis();
        // The down and up events at the same spot, 50 ms apart, form a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // The pause lets the map handle the tap and show the info window.
        Harness.waitFor(() -> false, 200);
    }

    private static ProductInstance at(long time) {
        // The time and created dates are the same instant, which is how the tests name a frame.
        return new ProductInstance(new Date(time), new Date(time));
    }

    /** The progress a layer reports while it loads frames. */
    static final class Progress implements AnimationDataSource.OnLoadedListener {
        /**
         * The field is volatile because the worker threads write it while the test thread polls
         * it.
         */
        volatile int loaded;

        @Override
        public synchronized void onFrameLoaded(int loaded, int total) {
            // Taking the maximum keeps the count from going back down when callbacks arrive out of
            // order from several workers.
            this.loaded = Math.max(this.loaded, loaded);
        }
    }

    /** The map tab's radar, counting the tile requests of each time. */
    static final class CountingTMS extends TMSProductLayer {
        /**
         * The counts are keyed by the instance's time string; computeIfAbsent on a
         * ConcurrentHashMap lets parallel tile workers share the counts safely.
         */
        private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

        CountingTMS() {
            super("radar", "Standard-Mercator");
        }

        @Override
        protected byte[] requestTileBitmap(ProductInstance instance, TileInfo tileInfo) {
            // The request is counted before the real download, so failed downloads are counted
            // too.
            requests.computeIfAbsent(instance.time, k -> new AtomicInteger()).incrementAndGet();
            return super.requestTileBitmap(instance, tileInfo);
        }

        int requests(ProductInstance instance) {
            AtomicInteger n = requests.get(instance.time);
            // A time that was never asked for counts 0.
            return n != null ? n.get() : 0;
        }

        int requests() {
            // The total covers every time requested so far.
            int n = 0;
            for (AtomicInteger count : requests.values()) {
                n += count.get();
            }
            return n;
        }
    }

    /** The map tab's future radar, counting the frame requests of each time. */
    static final class CountingWMS extends WMSProductLayer {
        private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
        /** Until it opens, the server is slow to answer: a request waits, interrupted or not. */
        volatile CountDownLatch gate = new CountDownLatch(0);

        CountingWMS() {
            super("radar-forecast", "Standard-Mercator");
        }

        @Override
        protected byte[] requestWMSFrame(ProductInstance instance, MapHelper.WMSMapRect mapRect) {
            requests.computeIfAbsent(instance.time, k -> new AtomicInteger()).incrementAndGet();
            // The loop means an interrupt only restarts the wait, which lets the stale-frame check
            // hold a worker past the map move.
            while (gate.getCount() > 0) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // a blocked socket read does not end on interrupt either
                }
            }
            return super.requestWMSFrame(instance, mapRect);
        }

        int requests(ProductInstance instance) {
            AtomicInteger n = requests.get(instance.time);
            return n != null ? n.get() : 0;
        }
    }
}
