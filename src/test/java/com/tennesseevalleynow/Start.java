package com.tennesseevalleynow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.MobileMetActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: runs the app as Android would, under Robolectric, against the stub server: the
 * Application, then LandingPageActivity from its launcher intent through the splash, config download and SDK
 * start-up to MobileMetActivity, and runs the services the app starts (Robolectric only records them). Prints what
 * the screen (web views' texts too) and the note bar show, writes a PNG of the screen and names the page shown.
 * Arguments (system properties): device=phone|tablet, and the launcher extras a push sets (IntentReceiver):
 * tab (a TabType), deepLink (true|false), dataID, dataURL; with a tab, also the push's openedFromPush and tabSwitchCookie.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void start() throws Exception {
        String device = System.getProperty("device", "phone");
        if (device.equals("tablet")) {
            RuntimeEnvironment.setQualifiers("+sw600dp-w960dp-h600dp-land");
        }
        Intent extras = new Intent();
        if (System.getProperty("tab") != null) {
            extras.putExtra("tab", System.getProperty("tab"));
            extras.putExtra("deepLink", Boolean.parseBoolean(System.getProperty("deepLink", "false")));
            extras.putExtra("dataID", System.getProperty("dataID"));
            extras.putExtra("dataURL", System.getProperty("dataURL"));
            extras.putExtra("openedFromPush", true);
            extras.putExtra("tabSwitchCookie", 1);
        }
        MobileMetActivity main = (System.getProperty("tab") != null ? Harness.launchFromPush(extras) : Harness.launch(extras)).get();
        for (Intent started; (started = shadowOf(Harness.app()).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                    .create().startCommand(0, 1);
        }
        // their work: the note bar's temperature takes some seconds
        Harness.waitFor(() -> false, 10000);

        System.out.println("== " + device + " main screen");
        View title = main.findViewById(R.id.action_bar_title);
        System.out.println("action bar title: " + (title instanceof TextView ? ((TextView) title).getText()
                : main.getSupportActionBar().getTitle()));
        ListAdapter menu = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("NavigationSidebar")).getListAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            View row = menu.getView(i, null, null);
            System.out.println("side menu: " + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        View root = main.getWindow().getDecorView();
        printTexts(root);
        Notification note = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        if (note != null) {
            System.out.println("note bar: " + note.extras.getString(Notification.EXTRA_TITLE) + ", " + note.extras.getString(Notification.EXTRA_TEXT));
        }

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/start-" + device + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png);
        System.out.println("page shown: " + Harness.shownPage(main).getClass().getSimpleName());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            System.out.println("web: " + (page == null ? shadowOf((WebView) view).getLastLoadedUrl()
                    : page.data.replaceAll("(?s)<style>.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
