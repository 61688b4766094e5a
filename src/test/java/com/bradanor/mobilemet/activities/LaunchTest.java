package com.bradanor.mobilemet.activities;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.Harness;
import com.tennesseevalleynow.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() {
        Harness.server();
    }

    @Test
    public void launcherOpensTheMainScreenWithTheDownloadedPagesInTheSideMenu() {
        MobileMetActivity main = Harness.launch(null).get();

        SybeMexConfig config = SybeMexApplication.getInstance().config;
        // The title only the served config (ui.zip) has, not the shipped ui2.json.
        assertEquals("TVN Weather Now", config.pages.get(0).getTitle());
        ListAdapter menu = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("NavigationSidebar")).getListAdapter();
        assertEquals(config.pages.size(), menu.getCount());
        assertEquals("Map", ((TextView) menu.getView(2, null, null).findViewById(R.id.row_title)).getText().toString());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.view_frame);
        assertEquals(TabletHomePage.class, shown.getClass());
    }
}
