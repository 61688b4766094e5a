/*
 * Shows the items of one feed in a grid, the feed id and page id coming from the fragment
 * arguments. A CursorLoader queries the feed provider for that feed's rows, and onLoadFinished
 * hands the cursor to a NewsAdapter built in onActivityCreated, after onCreateView has set up the
 * grid and image loader it needs. Tapping an item either plays it in the video player when its
 * MIME type is video, or opens the article view for that item. onDestroyView releases the image
 * loader and drops the views and adapter.
 */
package com.bradanor.mobilemet.views.rss;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.ExoVideoPlayerActivity;
import com.bradanor.mobilemet.activities.TabletArticlesActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.R;
import com.xtremelabs.imageutils.ImageLoader;

public class TabletCategoriesView extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	protected static String TAG = "TabletCategoriesView";
	
	/**
	 * Column order matters: onItemClick reads the item id with getLong(0), which is _id.
	 */
	private static final String[] projection = new String[] {
    	"_id", "title", "date",
    	"url", "url_mimetype", "icon",
        "description"};
	
	protected GridView list = null;
    protected ImageLoader imageloader = null;
    protected ImageLoader.Options options = null;
	protected NewsAdapter adapter = null;

    public TabletCategoriesView() { }

    @Override
    public void onResume() {
        Logger.dLog(TAG, String.format("onResume %s", getArguments().getLong("feed")));
        super.onResume();
        String pagename = "RSS Feed " + getFeed().category + ": Page View";
        Util.logEvent(getActivity().getApplicationContext(), pagename);
    }

    /**
     * A negative page_id means use the first CategoriesPage in the config's page list; otherwise
     * page_id must name a CategoriesPage, as the result is cast. If no CategoriesPage is found, it
     * falls through to the lookup by page_id. In every case the feed is picked by the feed
     * argument.
     */
    protected SybeMexConfig.CategoriesPage.CategoriesFeed getFeed() {
        int pid = getArguments().getInt("page_id");
        if (pid < 0 ) {
            for (Object page: SybeMexApplication.getInstance().config.pages) {
                if (page instanceof SybeMexConfig.CategoriesPage)
                    return ((SybeMexConfig.CategoriesPage) page).getFeed(getArguments().getLong("feed"));
            }
        }
        return ((SybeMexConfig.CategoriesPage) SybeMexApplication.getInstance().config.getPage(pid)).getFeed(getArguments().getLong("feed"));
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_categories_view, container, false);

        Util.setupAd(this, view);

        list = (GridView) view.findViewById(R.id.categoriesViewList);
        list.setOnItemClickListener(this);

        imageloader = ImageLoader.buildImageLoaderForSupportFragment(this);
        options = new ImageLoader.Options();
        // Set as the loader's default options and also passed to the adapter in onActivityCreated.
        options.scalingPreference = ImageLoader.Options.ScalingPreference.LARGER_THAN_VIEW_OR_FULL_SIZE;
        imageloader.setDefaultOptions(options);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        Logger.dLog(TAG, String.format("onActivityCreated %s", adapter == null? "ok" : "oops"));
		super.onActivityCreated(savedInstanceState);

        // The adapter is built here, after onCreateView made imageloader and options, and before
        // the loader starts, so onLoadFinished has somewhere to put the cursor.
        adapter = new NewsAdapter(getActivity(), imageloader, options, getFeed().placeholder_icon, getResources().getBoolean(R.bool.category_placeholder_images));
		list.setAdapter(adapter);
		
		getLoaderManager().initLoader(0, null, this);
	}
	
    @Override
    public void onDestroyView() {
        Logger.dLog(TAG, String.format("onDestroyView %s", getArguments().getLong("feed")));
        super.onDestroyView();

        // The adapter is nulled here, which is why the loader callbacks check it before swapping
        // cursors.
        imageloader.destroy();
        imageloader = null;
        adapter = null;
        list = null;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Logger.dLog(TAG, String.format("Item %d %d was clicked", position, id));
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		
		String type = cursor.getString(cursor.getColumnIndexOrThrow("url_mimetype"));
        Logger.dLog(TAG, String.format("mime: %s", type));
		// Only a MIME type beginning with video/ or flv-application/ goes to the player; a null
		// type or any other value opens the article screen.
		if (type != null && (type.startsWith("video/") || type.startsWith("flv-application/"))) {
    		String link = cursor.getString(cursor.getColumnIndexOrThrow("url"));
    		Uri videoUri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("url")));

    		final Intent intent = new Intent(getContext(), ExoVideoPlayerActivity.class);
    		intent.putExtra("url", link);
    		intent.putExtra("mimetype", type);
			intent.setDataAndType(videoUri, type);
			
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.i("TabletCategoriesView", "ActivityNotFoundException: " + e.getLocalizedMessage());
			}
		} else {
            Bundle args = new Bundle();
            args.putLong("feed", getArguments().getLong("feed"));
            // Column 0 is _id per the projection.
            args.putLong("item", cursor.getLong(0));
            args.putInt("page_id", getArguments().getInt("page_id"));

            Intent intent = new Intent(getActivity(), TabletArticlesActivity.class);
            intent.putExtra ("fragmentArgs", args);
            startActivity(intent);
            // Passing 0 for both animations starts the articles screen with no transition.
            getActivity().overridePendingTransition(0, 0);
		}
	}

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are limited to the feed from the arguments, its id bound as the selection argument.
        return new CursorLoader(getActivity(),
        		FeedProvider.Items.CONTENT_URI, projection,
        		"feed = ?", new String[] { String.valueOf(getArguments().getLong("feed")) }, "");
	}

    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.dLog(TAG, String.format("onLoadFinished %d", getArguments().getLong("feed")));
        if (adapter != null)
            adapter.swapCursor(data);
	}

    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null)
            adapter.swapCursor(null);
	}
}
