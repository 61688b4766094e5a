/*
 * Each test builds the activity under test with Robolectric, drives its views directly and reads
 * back the result it finishes with. For saved places it also reads the rows the places provider
 * returns. The chooser hands a search pick on to its own caller, so the first test runs search and
 * chooser as a pair, linked by the chooser's started intent. Location picker results carry
 * latitude and longitude as int extras in millionths of a degree. Lookups against the harness
 * server are awaited with ten-second limits.
 */
package com.bradanor.mobilemet.activities.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.FindPlaceActivity;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity.PlacesChooserResult;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.PrefsProvider;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.mobilemet.views.LocationPicker;
import com.google.android.gms.maps.MapView;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Place search (FindPlaceActivity), the saved places (PlacesChooserActivity, started as the widget configuration
 * starts it) stored through PrefsProvider, and the map location picker started for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    private static PlacesChooserActivity chooser() {
        Intent intent = new Intent(Harness.app(), PlacesChooserActivity.class).putExtra("selectInApp", false);
        // Setup runs the full create, start and resume sequence, so the saved-places list is
        // filled before a test reads it.
        return Robolectric.buildActivity(PlacesChooserActivity.class, intent).setup().get();
    }

    private static List<String> savedPlaces() {
        List<String> names = new ArrayList<>();
        // The projection is just the name column, sorted by name, so the list compares in
        // alphabetical order; try-with-resources closes the cursor.
        try (Cursor c = Harness.app().getContentResolver().query(PrefsProvider.PLACES_URI, new String[]{"name"}, null, null, "name")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private static PlacesChooserResult result(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // A finished activity with RESULT_OK is required before the selectedLocation extra is
        // read, so a cancelled or still-open screen fails here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getParcelableExtra("selectedLocation");
    }

    @Test
    public void enterNewFindsACityAsTypedThenAnAddressAndSavesThePick() {
        PlacesChooserActivity chooser = chooser();
        chooser.findViewById(R.id.enterNewLocation).performClick();
        // This intent both builds the search screen and is later passed back in receiveResult,
        // which links the two activities.
        Intent findIntent = shadowOf(chooser).getNextStartedActivity();
        FindPlaceActivity find = Robolectric.buildActivity(FindPlaceActivity.class, findIntent).setup().get();
        EditText entry = find.findViewById(R.id.entry);
        ListView found = find.findViewById(R.id.findPlaceResultsList);
        // the keyboard is asked for text
        EditorInfo keyboard = new EditorInfo();
        entry.onCreateInputConnection(keyboard);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so flags such as capitalisation
        // don't affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);

        entry.setText("Hunts");
        // Typing a partial city name starts a suggestion lookup; the wait polls up to 10 s until
        // exactly one match is listed.
        assertTrue(Harness.waitFor(() -> found.getCount() == 1 && "Huntsville, AL".equals(found.getItemAtPosition(0).toString()), 10000));
        entry.setText("100 Main St, Huntsville");
        // Pressing OK with a full street address should leave the completed address as the only
        // row.
        find.findViewById(R.id.ok).performClick();
        assertTrue(Harness.waitFor(() -> found.getCount() == 1 && "100 Main St, Huntsville, AL".equals(found.getItemAtPosition(0).toString()), 10000));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);

        PlacesChooserResult picked = result(find);
        assertEquals("100 Main St, Huntsville, AL", picked.name);
        // The coordinates match the harness fixture within a millionth of a degree.
        assertEquals(Harness.LAT, picked.lat, 1e-6);
        assertEquals(Harness.LON, picked.lon, 1e-6);
        // Picking the row also stored it, so the provider now holds exactly that one place.
        assertEquals(List.of("100 Main St, Huntsville, AL"), savedPlaces());
        // the chooser hands the pick on to its caller
        shadowOf(chooser).receiveResult(findIntent, Activity.RESULT_OK, shadowOf(find).getResultIntent());
        assertEquals("100 Main St, Huntsville, AL", result(chooser).name);
    }

    @Test
    public void chooserDeletesASavedPlaceAndPicksAnother() {
        MyPrefsDatabase places = SybeMexApplication.getInstance().getPrefsDatabase();
        places.addPlace("Decatur, AL", 34.6059, -86.9833, "US");
        // addPlace returns the new place's id, kept to check the chooser's pick below.
        String madison = places.addPlace("Madison, AL", 34.6993, -86.7483, "US");
        PlacesChooserActivity chooser = chooser();
        ListView list = chooser.findViewById(R.id.cachedLocationsList);
        assertEquals(2, list.getCount());

        // Row 0 is Decatur, as the confirmation text shows; its delete button opens a confirmation
        // dialog rather than removing the row at once.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Remove Decatur, AL from list?", ((TextView) confirm.findViewById(R.id.delete_confirm_text)).getText().toString());
        // button1 confirms the removal; the row goes from both the provider and the list already
        // on screen.
        confirm.findViewById(R.id.button1).performClick();

        assertEquals(List.of("Madison, AL"), savedPlaces());
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PlacesChooserResult picked = result(chooser);
        assertEquals(madison, picked.placeID);
        assertEquals("Madison, AL", picked.name);
    }

    @Test
    public void chooserUseCurrentAsksForTheDeviceLocation() {
        PlacesChooserActivity chooser = chooser();

        chooser.findViewById(R.id.useCurrent).performClick();

        // No coordinates are checked; the result only flags that the device location should be
        // used.
        assertTrue(result(chooser).isDeviceLocation());
    }

    @Test
    public void locationPickerReturnsTheTappedPoint() {
        LocationPicker picker = Robolectric.buildActivity(LocationPicker.class, new Intent(Harness.app(), LocationPicker.class)).setup().get();
        MapView map = picker.findViewById(R.id.map1);
        // Idling lets the map finish its setup before a touch reaches it.
        shadowOf(Looper.getMainLooper()).idle();

        // the middle of the map, which opens over the USA at 40 N, 95 W
        tap(map, new Point(map.getWidth() / 2, map.getHeight() / 2));
        picker.findViewById(R.id.okButton).performClick();

        Intent picked = pickerResult(picker);
        // The extras are microdegrees, so 40e6 is 40 degrees, and the 1e5 tolerance allows 0.1
        // degree because the centre tap converts through screen pixels.
        assertEquals(40e6, picked.getIntExtra("lat", 0), 1e5);
        assertEquals(-95e6, picked.getIntExtra("lon", 0), 1e5);
    }

    @Test
    public void locationPickerReturnsTheFoundAddressOnBack() {
        LocationPicker picker = Robolectric.buildActivity(LocationPicker.class, new Intent(Harness.app(), LocationPicker.class)).setup().get();

        ((EditText) picker.findViewById(R.id.addressField)).setText("Nashville, TN");
        picker.findViewById(R.id.findButton).performClick();
        View progress = picker.findViewById(R.id.progressBar);
        // The progress bar hides when the lookup ends; polling for that for up to 10 s keeps the
        // back press from racing the lookup.
        assertTrue(Harness.waitFor(() -> progress.getVisibility() != View.VISIBLE, 10000));
        picker.onBackPressed();

        Intent picked = pickerResult(picker);
        // 36162700 microdegrees is 36.1627 degrees, and the tolerance of 1 allows one microdegree
        // of rounding.
        assertEquals(36162700, picked.getIntExtra("lat", 0), 1);
        assertEquals(-86781600, picked.getIntExtra("lon", 0), 1);
    }

    @Test
    public void locationPickerWithNothingPickedCancels() {
        LocationPicker picker = Robolectric.buildActivity(LocationPicker.class, new Intent(Harness.app(), LocationPicker.class)).setup().get();

        // OK with no tap and no search ends with RESULT_CANCELED rather than a point.
        picker.findViewById(R.id.okButton).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    private static Intent pickerResult(Activity picker) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private static void tap(View view, Point at) {
        // Both events share one down time, and the up comes 50 ms later at the same point, so the
        // map sees a tap, not a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Idling runs any work the touch posted to the main looper before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
