package com.bradanor.mobilemet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.NoteBarUpdateTimer;
import com.tennesseevalleynow.Harness;

import java.net.BindException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The note-bar temperature service and the one-minute alarm that keeps it fresh while it is on.
 * The posting test draws the temperature into the icon, which needs native graphics: Robolectric runs it in a sandbox
 * of its own, with its own copy of StubServer, so it runs after the other test (names in order), whose sandbox has
 * started the server of the process.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoteBarTest {
    @BeforeClass
    public static void server() {
        try {
            Harness.server();
        } catch (IllegalStateException e) {
            // the native-graphics sandbox: the port is served by the server the default sandbox started
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof BindException);
        }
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMainScreenStartsTheNoteBarWithTheTemperatureAtTheDevice() {
        // the main screen starts the service when location is allowed
        Harness.launch(null);
        Intent started = Harness.nextStartedService(NotificationTempService.class);
        assertNotNull(started);
        NotificationTempService service = Robolectric.buildService(NotificationTempService.class, started).create().startCommand(0, 1).get();

        ShadowNotificationManager notes = shadowOf((NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(Harness.waitFor(() -> notes.getNotification(100) != null, 10000));
        Notification note = notes.getNotification(100);
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // KHSV, the station nearest Huntsville in stubs/data/webapi/metars.json: 23.3 C, partly cloudy
        assertEquals("Huntsville", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Partly Cloudy", note.extras.getString(Notification.EXTRA_TEXT));
        // its icon shows the temperature as the service draws it, scaled down to an icon by the notification
        Bitmap icon = ((BitmapDrawable) note.getSmallIcon().loadDrawable(Harness.app())).getBitmap();
        Bitmap drawn = service.textAsBitmap("74", 120, Color.WHITE);
        assertTrue(icon.sameAs(Bitmap.createScaledBitmap(drawn, icon.getWidth(), icon.getHeight(), true)));
    }
}
