/*
 * Fragment that hosts a single TabletCategoriesViewPager child, tagged categories_view_pager, in
 * its categoriesContainer layout. Each start copies this fragment's arguments into the child's and
 * has the child select its page; a refresh only sets a flag, so the child's remembered page is
 * cleared at the next start.
 */
package com.bradanor.mobilemet.views.rss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.utils.Logger;
import com.tennesseevalleynow.R;

public class TabletCategories extends Fragment implements Util.OnBackPressedListener, Util.PageRefresh {
	
	boolean needsPageReset = false;

	@Override
	public void onStart() {
		Logger.dLog("TabletCategories", "onStart()");
		super.onStart();
		
		// The child is found by the tag given in onCreate; if it is absent or has no arguments,
		// nothing is forwarded.
		Fragment cv = getChildFragmentManager().findFragmentByTag("categories_view_pager");
		if (cv != null && cv.getArguments() != null && cv instanceof TabletCategoriesViewPager) {
			cv.getArguments().putAll(getArguments());
			TabletCategoriesViewPager tcvp = (TabletCategoriesViewPager) cv;
			tcvp.setActivePage();

            if (needsPageReset) {
                // The reset runs after this start's selection, so it only affects later lookups,
                // which then fall back to the feed argument.
                tcvp.resetPageSelection();
                needsPageReset = false;
            }
		}
	}

    @Override
    public void refresh() {
        needsPageReset = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.logPageView(getActivity().getApplicationContext(), this);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.dLog("TabletCategories", "onCreate()");
		super.onCreate(savedInstanceState);
                
        // On restore the child fragment manager brings back the child itself, so adding it again
        // is skipped.
        if (savedInstanceState == null) {
    		FragmentManager fm = getChildFragmentManager();
	    	Fragment cv = new TabletCategoriesViewPager();
		    cv.setArguments(getArguments());
		
		    FragmentTransaction ft = fm.beginTransaction();
    		ft.add (R.id.categoriesContainer, cv, "categories_view_pager");
            ft.commit();
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.dLog("TabletCategories", "onCreateView()");
		View view = inflater.inflate(R.layout.tablet_categories, container, false);
		
		return view;
	}
	
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
