/*
 * Fragment that pages through the feeds of a CategoriesPage, with a TabsAdapter driving the
 * ViewPager and the support action bar's navigation. On tablets the action bar gets tabs;
 * otherwise it gets list navigation with the adapter as both the list and its listener. Navigation
 * is set up in onStart and torn down in onStop, and the current page is kept in lastpage across
 * pause, view destruction and saved state so it can be reselected. getActivePage prefers lastpage
 * and otherwise finds the page whose feed id matches the feed argument.
 */
package com.bradanor.mobilemet.views.rss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.R;

public class TabletCategoriesViewPager extends Fragment implements Util.PageRefresh {

    private ViewPager viewPager = null;

    protected TabsAdapter adapter = null;

    /**
     * Page to restore; -1 means none, so getActivePage searches by feed id.
     */
    protected int lastpage = -1;

    public TabletCategoriesViewPager() {
    }

    public void initNavigation() {
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (getResources().getBoolean(R.bool.tablet_mode)) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            adapter.addTabs();
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(adapter, adapter);
        }
    }

    public void clearNavigation() {
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Clearing the list callbacks drops the action bar's references to the adapter.
        actionBar.setListNavigationCallbacks(null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        lastpage = viewPager.getCurrentItem();
    }

    @Override
    public void onResume() {
        Logger.dLog("BaronWx:TabletCatsVP", "onResume()");
        super.onResume();
        SybeMexConfig.CategoriesPage page = (SybeMexConfig.CategoriesPage) SybeMexConfig.getPage(this);
        // With fewer than two feeds there is nothing to switch between, so the tabs or list
        // navigation set in onStart are replaced by standard mode.
        if (page.feed_list.size() < 2) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        Util.logPageView(getActivity().getApplicationContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.dLog("BaronWx:TabletCatsVP", "onCreateView()");
        View view = inflater.inflate(R.layout.tablet_categories_viewpager, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.categoriesViewPager);
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.dLog("BaronWx:TabletCatsVP", "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // The adapter is nulled in onDestroyView, so a new view gets a new adapter built from the
        // current config.
        if (adapter == null) {
            Logger.dLog("BaronWx:TabletCatsVP", " - Create TabsAdapter");
            SybeMexConfig.CategoriesPage page = (SybeMexConfig.CategoriesPage) SybeMexConfig.getPage(this);
            adapter = new TabsAdapter(this, viewPager, page);
            initNavigation();
        }

        if (savedInstanceState != null) {
            Logger.dLog("BaronWx:TabletCatsVP", " - savedInstanceState exists");
            // A saved page number replaces any lastpage value.
            lastpage = savedInstanceState.getInt("current_page");
        }

        Logger.dLog("BaronWx:TabletCatsVP", String.format("lastpage %d", lastpage));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Logger.dLog("BaronWx:TabletCatsVP", String.format("onViewStateRestored() %s", savedInstanceState == null ? "null" : "got bundle"));
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (viewPager != null)
            outState.putInt("current_page", viewPager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        Logger.dLog("BaronWx:TabletCatsVP", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.dLog("BaronWx:TabletCatsVP", "onDestroyView()");
        super.onDestroyView();

        // Remember the page before the pager is dropped so a recreated view can return to it.
        lastpage = viewPager.getCurrentItem();
        adapter = null;
        viewPager = null;
    }

    @Override
    public void onStart() {
        Logger.dLog("BaronWx:TabletCatsVP", "onStart()");
        super.onStart();

        if (getResources().getBoolean(R.bool.tablet_mode)) {
            initNavigation();
        } else {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(adapter, adapter);
            // List mode reselects the remembered page in the action bar list.
            actionBar.setSelectedNavigationItem(lastpage);
        }
    }

    @Override
    public void onStop() {
        Logger.dLog("BaronWx:TabletCatsVP", "onStop()");
        super.onStop();
        clearNavigation();
    }

    public void setActivePage() {
        // Needs the adapter, since getActivePage may read its feed list; a result of -1 leaves the
        // current page.
        if (adapter != null && getActivePage() >= 0)
            viewPager.setCurrentItem(getActivePage());
    }

    public int getActivePage() {
        // Example: lastpage 2 returns 2 without looking at arguments; with lastpage -1 and feed
        // argument 42, the index of the first feed whose id is 42 is returned, or -1 if none
        // matches.
        if (lastpage >= 0)
            return lastpage;

        if (getArguments() != null) {
            long feedId = getArguments().getLong("feed");

            Logger.dLog("BaronWx:TabletCatsVP", String.format("find active page %s", feedId));

            // Find which page has the right feed
            for (int i = 0; i < adapter.categoriesPage.feed_list.size(); i++) {
                SybeMexConfig.CategoriesPage.CategoriesFeed feed = adapter.categoriesPage.feed_list.get(i);
                SybeMexConfig.Feed rss = feed.feed;

                if (feed != null && rss._id == feedId)
                    return i;
            }
        }

        return -1;
    }

    public void resetPageSelection() {
        // Forget the remembered page so the next getActivePage goes by the feed argument.
        lastpage = -1;
    }

    @Override
    public void refresh() {
        // Only acts while a view and adapter exist; the old navigation is cleared before the
        // rebuilt adapter sets new tabs or list callbacks.
        if (adapter != null && viewPager != null) {
            clearNavigation();

            SybeMexConfig.CategoriesPage page = (SybeMexConfig.CategoriesPage) SybeMexConfig.getPage(this);
            adapter = new TabsAdapter(this, viewPager, page);
            initNavigation();
        }
    }
}
