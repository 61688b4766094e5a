/*
 * Drives a ViewPager of feed category pages and keeps it in step with the action bar's tabs or
 * list navigation. Each entry of categoriesPage.feed_list gives one page (a TabletCategoriesView
 * fragment built from the feed id and page id), one tab from addTabs, and one spinner row. A page
 * swipe selects the matching action bar item, and a tab or list selection moves the pager without
 * animation. Each page selection also logs an event naming the category. The constructor attaches
 * itself to the pager, so the fragment must already have an activity.
 */
package com.bradanor.mobilemet.views.rss;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.R;

final class TabsAdapter extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener, ActionBar.OnNavigationListener, ActionBar.TabListener, SpinnerAdapter {

    private final Context context;
    private final ViewPager viewPager;
    private final ActionBar actionBar;
    public final SybeMexConfig.CategoriesPage categoriesPage;

    public TabsAdapter(Fragment fragment, ViewPager mPager, SybeMexConfig.CategoriesPage categoriesPage) {
        // The child fragment manager nests the pages inside the hosting fragment;
        // FragmentStatePagerAdapter saves and destroys pages that leave the pager.
        super(fragment.getChildFragmentManager());

        this.categoriesPage = categoriesPage;
        context = fragment.getActivity();
        // The activity must be an AppCompatActivity, or this cast throws.
        actionBar = ((AppCompatActivity)fragment.getActivity()).getSupportActionBar();

        viewPager = mPager;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);

        // Setting the adapter does not report page 0 through onPageSelected, so the first page is
        // logged here; this needs at least one feed.
        logPageEvent(0);
    }

    public final void addTabs()
    {
        // Tabs are built only while the action bar has none, so calling this again does not add
        // duplicates.
        if (actionBar.getTabCount() == 0) {
            for (SybeMexConfig.CategoriesPage.CategoriesFeed feed: categoriesPage.feed_list)
            {
                ActionBar.Tab tab = actionBar.newTab();
                tab.setText(feed.category);
                if (feed.icon != null) {
                    tab.setIcon(Drawable.createFromPath(feed.icon));
                }
                tab.setTabListener(this);
                // Adding with false keeps each add from selecting its tab; the selection is made
                // once below.
                actionBar.addTab(tab, false);
            }

            Logger.dLog("TabsAdapter", String.format("makeTabs %d",viewPager.getCurrentItem()));
            // Selects the tab for the pager's current page, e.g. page 2 after a restore; the
            // resulting onTabSelected sets the pager to the page it is already on.
            actionBar
                    .setSelectedNavigationItem(viewPager
                            .getCurrentItem());
        }
    }

    @Override
    public final int getCount() {
        return categoriesPage.feed_list.size();
    }

    @Override
    public final Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Each page fragment learns its feed id and the id of this categories page from its
        // arguments.
        args.putLong("feed", categoriesPage.feed_list.get(position).feed._id);
        args.putInt("page_id", SybeMexApplication.getInstance().config.getPageId(categoriesPage));

        return Fragment.instantiate(context, TabletCategoriesView.class.getName(), args);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        Logger.dLog("TabsAdapter", String.format("%d page selected", position));
        // The tab callback this triggers sets the pager to the page it is already on, which fires
        // no further page selection and so ends the round trip.
        actionBar.setSelectedNavigationItem(position);
        logPageEvent(position);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    private void logPageEvent(int position) {
        // Only a null entry is skipped; a position past the list's end still throws.
        if (categoriesPage.feed_list.get(position) != null) {
            SybeMexConfig.CategoriesPage.CategoriesFeed item = categoriesPage.feed_list.get(position);
            Util.logEvent(context.getApplicationContext(), "RSS Page: " + item.category);
        }
    }

    /*
         * ActionBar.TabListener implementation:
         */

    @Override
    public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Logger.dLog("TabsAdapter", String.format("%d tab selected", tab.getPosition()));
        // false jumps straight to the page without a smooth scroll.
        viewPager.setCurrentItem(tab.getPosition(), false);
    }

    @Override
    public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /*
         * ActionBar.OnNavigationListener implementation:
         */

    @Override
    public final boolean onNavigationItemSelected(int itemPosition, long itemId) {
        viewPager.setCurrentItem(itemPosition, false);
        // Returning true marks the navigation event as handled.
        return true;
    }

    /*
     * SpinnerAdapter implementation:
     */

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused and only its text is replaced.
        if (convertView == null) {
            // Inflate the layout for the spinner's item view
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        TextView viewText = (TextView) convertView.findViewById(android.R.id.text1);
        viewText.setText(categoriesPage.feed_list.get(position).category);

        return convertView;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflate the layout for the spinner's item view
            LayoutInflater inflater = LayoutInflater.from(context);
            // The drop-down uses a different layout, but both contain android.R.id.text1.
            convertView = inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
        }

        TextView viewText = (TextView) convertView.findViewById(android.R.id.text1);
        viewText.setText(categoriesPage.feed_list.get(position).category);

        return convertView;
    }

    @Override
    public final boolean isEmpty() {
        return categoriesPage.feed_list.size() == 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // All spinner rows share one layout, so there is a single view type.
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are the positions themselves, which hasStableIds treats as stable while feed_list
        // keeps its order.
        return position;
    }
}
