/*
 * Checks the main screen's options menu. Change location starts the locations screen, and the unit
 * dialog switches to metric with the choice surviving a fresh start of the application object. The
 * note-bar dialog stops and starts the temperature notification service, and share and support
 * mail go out through choosers. Dialog choices are made by tapping a row of the AlertDialog inside
 * a tagged DialogFragment, then idling the main looper so the work the click posted runs.
 */
package com.bradanor.mobilemet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.services.NotificationTempService;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    /** Taps the row at the position in the list dialog the main screen shows under the tag. */
    private static void pickInDialog(MobileMetActivity main, String tag, int position) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment's dialog must be an AlertDialog with a list; clickOnItem fires that list's
        // item click for the given row.
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent a chooser the main screen opened offers. */
    private static Intent chosen(MobileMetActivity main) {
        // Takes the started intent off the shadow's queue, so each call sees the next launch; the
        // chooser carries the real intent in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void changeLocationOpensTheLocationsScreen() {
        MobileMetActivity main = Harness.launch(null).get();

        // The true result of every menu choice is asserted before its effect is checked.
        assertTrue(Harness.chooseOption(main, R.id.changeLocation));

        assertEquals(BSLocationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMetricChoiceIsAppliedAndAppliedAgainAtTheNextStart() {
        MobileMetActivity main = Harness.launch(null).get();

        assertTrue(Harness.chooseOption(main, R.id.setUnitPreferences));
        // Row 0 of the unit dialog is the metric choice; afterwards the SDK's measurementSystem
        // reads 0.
        pickInDialog(main, "unit_prefs_dialog_popup", 0);
        assertTrue(SybeMexApplication.getInstance().getUseMetric());
        assertEquals(0, SDKConfiguration.measurementSystem);

        // A new process: the measurement system at its default, then the Application starts with the stored options.
        SDKConfiguration.measurementSystem = 1;
        // A fresh application object plays the next process. Application.attach is hidden, so it
        // is called through reflection to give the instance a base context before onCreate reads
        // the stored options.
        SybeMexApplication next = new SybeMexApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ClassParameter.from(Context.class, Harness.app().getBaseContext()));
        next.onCreate();

        assertTrue(next.getUseMetric());
        // onCreate turned the stored metric choice back into measurementSystem 0, from the 1 set
        // above.
        assertEquals(0, SDKConfiguration.measurementSystem);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void theTabletPreferencesItemChoosesTheUnits() {
        MobileMetActivity main = Harness.launch(null).get();

        assertTrue(Harness.chooseOption(main, R.id.setPreferences));
        // On sw600dp-land the preferences item opens the same unit dialog, found under the same
        // tag.
        pickInDialog(main, "unit_prefs_dialog_popup", 0);

        assertTrue(SybeMexApplication.getInstance().getUseMetric());
    }

    @Test
    public void switchingTheNoteBarOffStopsItsServiceAndOnStartsIt() {
        MobileMetActivity main = Harness.launch(null).get();
        // The launch starts services of its own, and clearing them first means the started-service
        // check below sees only the one the note-bar choice starts.
        shadowOf(Harness.app()).clearStartedServices();

        assertTrue(Harness.chooseOption(main, R.id.setNoteBarPreferences));
        // Row 1 switches the note bar off, which stops its service; row 0 below switches it on
        // again.
        pickInDialog(main, "note_bar_prefs_dialog_popup", 1);
        assertEquals(NotificationTempService.class.getName(), shadowOf(Harness.app()).getNextStoppedService().getComponent().getClassName());

        assertTrue(Harness.chooseOption(main, R.id.setNoteBarPreferences));
        pickInDialog(main, "note_bar_prefs_dialog_popup", 0);
        assertEquals(NotificationTempService.class.getName(), shadowOf(Harness.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void shareAndSupportMailOfferTheirIntents() {
        MobileMetActivity main = Harness.launch(null).get();

        assertTrue(Harness.chooseOption(main, R.id.share));
        Intent share = chosen(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with a store link whose id query names the app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.tennesseevalleynow"));

        assertTrue(Harness.chooseOption(main, R.id.email_support));
        Intent mail = chosen(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The support address travels as the scheme-specific part of the mailto data URI, not as
        // an extra.
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
    }
}
