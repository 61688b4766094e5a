/*
 * Hosts a TabletArticlesViewPager fragment in the view frame, passing it the "fragmentArgs" bundle
 * from the intent, and sets up an ad for the page id in that bundle. The action bar shows the logo
 * instead of a title, and its up button closes the activity. Each resume logs a page view.
 */
package com.bradanor.mobilemet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.tennesseevalleynow.R;

public class TabletArticlesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tablet_articles_wrapper);

        final Intent intent = getIntent();
        // The bundle is required, because getInt on the next line would throw if the extra were
        // missing.
        final Bundle fragmentArgs = intent.getBundleExtra("fragmentArgs");

        // The ad setup runs on every creation, including recreation, unlike the fragment below.
        Util.setupAd(this, fragmentArgs.getInt("page_id"), 1, false);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would replace it with a new copy.
        if (savedInstanceState == null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment articlesPagerFragment = new TabletArticlesViewPager();
            articlesPagerFragment.setArguments(fragmentArgs);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag lets the pager fragment be found again later by name.
            transaction.replace(R.id.view_frame, articlesPagerFragment, "articles_view_pager");
            transaction.commit();
        }

        ActionBar appBar = getSupportActionBar();
        // Assumes the theme provides an action bar, since the result is used without a null check.
        appBar.setDisplayHomeAsUpEnabled(true);
        appBar.setLogo(R.drawable.logo);

        //allows logo
        appBar.setDisplayUseLogoEnabled(true);

        //Shows logo
        appBar.setIcon(R.drawable.logo);

        //Hides title
        appBar.setDisplayShowTitleEnabled(false);

        //allows logo
        appBar.setDisplayUseLogoEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.logPageView(getApplicationContext(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onHomeButtonPressed();
            return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void onHomeButtonPressed() {
        finish();
    }
}
