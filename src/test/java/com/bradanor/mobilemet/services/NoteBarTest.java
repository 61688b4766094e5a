package com.bradanor.mobilemet.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.NoteBarUpdateTimer;
import com.tennesseevalleynow.Harness;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The note-bar temperature service and the one-minute alarm that keeps it fresh while it is on.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteBarTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void switchingTheNoteBarOffStopsItsUpdates() {
        // location allowed, no fix yet
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<NotificationTempService> service = Robolectric.buildService(NotificationTempService.class,
                new Intent(Harness.app(), NotificationTempService.class)).create().startCommand(0, 1);
        assertNotNull(Harness.alarmFor(NoteBarUpdateTimer.class));

        // "off" in the note-bar preferences; the main screen then stops the service
        SybeMexApplication.getInstance().setNoteBarTempMode(1);
        service.destroy();

        assertNull(Harness.alarmFor(NoteBarUpdateTimer.class));
    }
}
