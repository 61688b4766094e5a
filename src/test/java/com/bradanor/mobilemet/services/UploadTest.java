package com.bradanor.mobilemet.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.MobileMetActivity;
import com.bradanor.mobilemet.activities.UserContentSubmissionActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * STD_UGC: the Send a Photo popup (camera or gallery), the submission form, and ImageUploadService's upload to the
 * UGC server with its result notification.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static StubServer server;
    private static byte[] photo;
    /** The device's external storage: one folder for the class, as FileProvider keeps its roots for the process. */
    private static Path storage;

    @BeforeClass
    public static void server() throws Exception {
        server = Harness.server();
        photo = Files.readAllBytes(new File(server.data, "content/feeds/thumb.png").toPath());
        storage = Files.createTempDirectory("external-storage");
    }

    @Test
    public void cameraPhotoIsSentThroughTheFormAndStoredByTheServer() throws Exception {
        SubmitContentPopup popup = openPopup();
        assertEquals("Send us your weather pictures!", ((TextView) popup.findViewById(R.id.infoText)).getText().toString());

        popup.findViewById(R.id.takePicture).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app stores its photo where it was asked to
        try (OutputStream out = Harness.app().getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        shadowOf(popup).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Notification result = submit(popup);
        assertEquals(Harness.app().getString(R.string.uploadSuccess), result.extras.getString(Notification.EXTRA_TEXT));
        // the server keeps the photo at the address of its answer, which the app logs
        String stored = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaronWx:ImgUpload")) {
            if (item.msg.startsWith("Upload complete: ")) {
                stored = item.msg.substring("Upload complete: ".length());
            }
        }
        try (InputStream in = new URL(stored).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            assertArrayEquals(photo, bytes.toByteArray());
        }
    }

    @Test
    public void galleryPhotoWhoseUploadIsRefusedGetsTheFailureNotification() throws Exception {
        SubmitContentPopup popup = openPopup();

        popup.findViewById(R.id.sendPicture).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // the gallery app hands back a picture of its own
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Weather Images/gallery.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), photo);
        Uri picked = FileProvider.getUriForFile(Harness.app(), "com.tennesseevalleynow.provider", picture);
        shadowOf(popup).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // the UGC server no longer knows the app's key
        server.withdraw(appKey());

        Notification result = submit(popup);
        assertEquals("Upload failed", result.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.string.uploadFailed, shadowOf(result.contentIntent).getSavedIntent().getIntExtra("requestedPopupMessage", 0));
    }

    /** The app's key for its hosts, traded on this thread as a key reset trades it. */
    private static String appKey() {
        SybeMexApplication app = SybeMexApplication.getInstance();
        String host = app.getString(R.string.hostName);
        String parentKey = app.getString(R.string.baronKeystoreKey);
        app.getPrefsDatabase().generateNewAuthKeys(parentKey, host);
        return app.getPrefsDatabase().getAuth(host, parentKey).first;
    }

    /** The Send a Photo page of the main screen: the popup it opens, started. */
    private static SubmitContentPopup openPopup() {
        MobileMetActivity main = Harness.launch(null).get();
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public folders (Pictures) are in the external storage that FileProvider serves
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Harness.pickPage(main, "Send a Photo");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SubmitContentPopup.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(SubmitContentPopup.class, open).setup().get();
    }

    /**
     * The form the popup opened with its photo: fills it, confirms the send, runs the upload it starts and returns
     * the upload's result notification.
     */
    private static Notification submit(SubmitContentPopup popup) {
        assertTrue(popup.isFinishing());
        Intent open = shadowOf(popup).getNextStartedActivity();
        UserContentSubmissionActivity form = Robolectric.buildActivity(UserContentSubmissionActivity.class, open).setup().get();
        ((EditText) form.findViewById(R.id.name)).setText("Ann Rain");
        ((EditText) form.findViewById(R.id.email)).setText("ann@localhost");
        ((EditText) form.findViewById(R.id.description)).setText("Hail on Main Street");
        shadowOf(form).clickMenuItem(R.id.send);
        Harness.waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("confirm_send") != null, 1000);
        DialogFragment confirm = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("confirm_send");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.waitFor(form::isFinishing, 1000));

        Intent upload = Harness.nextStartedService(ImageUploadService.class);
        assertEquals("Hail on Main Street", upload.getStringExtra("desc"));
        Robolectric.buildIntentService(ImageUploadService.class, upload).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) Harness.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Harness.waitFor(() -> shadowOf(notifications).getNotification(102) != null, 15000));
        return shadowOf(notifications).getNotification(102);
    }
}
