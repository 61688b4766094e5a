/*
 * Covers the terms popup shown at launch and the terms and privacy menu items. Accepting keeps the
 * screen open and is remembered for the next launch, while cancelling finishes the screen. On a
 * phone the menu items load their web pages in separate activities, and on a tablet in a web
 * dialog fragment.
 */
package com.bradanor.mobilemet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.bradanor.mobilemet.views.web.TabletWebView;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {
    /**
     * The exact URLs the terms and privacy pages are expected to load.
     */
    private static final String TERMS = "http://localhost:18080/content/terms.html";
    private static final String PRIVACY = "http://localhost:18080/content/privacy.html";

    @BeforeClass
    public static void server() {
        Harness.server();
    }

    private static DialogFragment termsPopup(MobileMetActivity main) {
        // Null when no popup is shown under the tag, which the check on the second launch relies
        // on.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("accept_terms");
    }

    /** The URL the page started by the main screen loads into its WebView (the view with the given id). */
    private static String pageUrl(MobileMetActivity main, Class<? extends android.app.Activity> page, int webViewId) {
        // Consumes the next started activity and asserts it is the expected page. It then builds
        // that page from the same intent, so its WebView's last load can be read from the shadow.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(page.getName(), started.getComponent().getClassName());
        WebView web = Robolectric.buildActivity(page, started).setup().get().findViewById(webViewId);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void okOnTheTermsKeepsTheScreenAndIsNotAskedAgain() {
        MobileMetActivity main = Harness.launch(null).get();

        // The popup's OK button is a view inside its dialog; idling runs the acceptance the click
        // posts.
        termsPopup(main).getDialog().findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(main.isFinishing());
        // A second activity built from the same intent acts as a later start; finding no popup
        // there shows the acceptance was stored.
        MobileMetActivity next = Robolectric.buildActivity(MobileMetActivity.class, main.getIntent()).setup().get();
        assertNull(termsPopup(next));
    }

    @Test
    public void dismissingTheTermsClosesTheScreen() {
        MobileMetActivity main = Harness.launch(null).get();

        // Cancelling instead of pressing OK is treated as refusing the terms and finishes the main
        // screen.
        termsPopup(main).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
    }

    @Test
    public void termsAndPrivacyOpenTheirPagesOnThePhone() {
        MobileMetActivity main = Harness.launch(null).get();

        assertTrue(Harness.chooseOption(main, R.id.menu_terms));
        assertEquals(TERMS, pageUrl(main, TermsConditionsActivity.class, R.id.termsConditions));
        assertTrue(Harness.chooseOption(main, R.id.menu_privacy));
        assertEquals(PRIVACY, pageUrl(main, PrivacyPolicyActivity.class, R.id.privacyPolicy));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void termsOpenAWebDialogOnTheTablet() {
        MobileMetActivity main = Harness.launch(null).get();

        assertTrue(Harness.chooseOption(main, R.id.menu_terms));

        // On sw600dp-land the terms open as a TabletWebView fragment tagged "www" instead of a new
        // activity.
        TabletWebView dialog = (TabletWebView) main.getSupportFragmentManager().findFragmentByTag("www");
        assertEquals(TERMS, shadowOf((WebView) dialog.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
