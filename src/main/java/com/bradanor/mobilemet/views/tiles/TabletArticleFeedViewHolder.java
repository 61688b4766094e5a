/*
 * Home-page tile for an article feed, showing the tile label and the icon of the feed's newest
 * item, which a CursorLoader queries from FeedProvider items. onBindData starts or reconnects to a
 * loader keyed by the feed id and shows either an icon found earlier or the placeholder through
 * Glide. onLoadFinished then replaces the image with the newest item's icon when that row has one.
 * A tap plays a shrink animation, and when it ends the activity, which must implement
 * Util.PageRequestHandler, is asked to open the article page for the feed.
 */
package com.bradanor.mobilemet.views.tiles;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bumptech.glide.Glide;
import com.tennesseevalleynow.R;
import com.xtremelabs.imageutils.ImageLoader;

public class TabletArticleFeedViewHolder extends TabletHomePage.BaseTileViewHolder implements LoaderManager.LoaderCallbacks<Cursor> {

    protected static final String TAG = "TabletArticleFeedTile";
    protected TextView details = null;
    protected ImageView imageview = null;
    protected ImageLoader imageloader = null;
    protected ImageLoader.Options options = null;
    private String placeholderIcon = null;
    private String iconPath = null;
    private Boolean bound = false;
    private Boolean pending = false;

    /**
     * Column 1 is the title, which the debug log in onLoadFinished reads by index.
     */
    private static final String[] PROJECTION = {
            "_id",
                "title",
                "icon",
            "description",
    };



    public TabletArticleFeedViewHolder(ViewGroup parent, Activity activity) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_categories_tile, parent, false), activity);

        imageview = (ImageView) itemView.findViewById(R.id.imageView);

        // Shrinks the tile to 90% around its centre over 200 ms.
        Animation scale = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());
        scale.setDuration(200);

        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Read when the animation ends, so it uses whatever tile the holder is bound to at
                // that moment.
                SybeMexConfig.HomePage.ArticleFeedTile articleTile = (SybeMexConfig.HomePage.ArticleFeedTile) tile;

                // Throws if the activity does not implement PageRequestHandler.
                Util.PageRequestHandler handler = (Util.PageRequestHandler) activity;
                Bundle extras = new Bundle();
                extras.putLong("feed", articleTile.feed._id);
                extras.putLong("item", 1);
                handler.showArticlePage(extras, articleTile.label);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation waits for the animation's end; a second tap restarts the animation.
                v.startAnimation(scale);
            }
        });
    }

    @Override
    public void onBindData(SybeMexConfig.HomePage.Tile tile) {
        // An icon found for another tile, which this holder showed before, is not this tile's.
        if (tile != this.tile)
            this.iconPath = null;
        super.onBindData(tile);
        SybeMexConfig.HomePage.ArticleFeedTile articleTile = (SybeMexConfig.HomePage.ArticleFeedTile) tile;

        // The loader id is the feed id truncated to int. initLoader reuses a loader already
        // running under that id, points it at this holder's callbacks, and delivers its existing
        // data again.
        activity.getLoaderManager().initLoader((int) articleTile.feed._id, null, this);
        bound = true;

        this.placeholderIcon = articleTile.placeholder_icon;
        // An icon found by an earlier load is shown again at once on rebind; otherwise the
        // placeholder shows until the load finds one.
        if (this.iconPath != null) {
            Glide.with(activity).load(this.iconPath).into(imageview);
        } else {
            Glide.with(activity).load(this.placeholderIcon).into(imageview);
        }

        titleView.setText(articleTile.label);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final SybeMexConfig.HomePage.ArticleFeedTile articleTile = (SybeMexConfig.HomePage.ArticleFeedTile) this.tile;

        // The LIMIT is carried in the sort order, so the query returns at most the newest item of
        // this feed.
        return new CursorLoader(activity,
                FeedProvider.Items.CONTENT_URI, PROJECTION, "feed = ?",
                new String[] {String.valueOf(articleTile.feed._id)}, "date DESC LIMIT 1");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        SybeMexConfig.HomePage.ArticleFeedTile articleTile = (SybeMexConfig.HomePage.ArticleFeedTile) this.tile;

        // An empty result leaves the image already shown.
        if (cursor != null && cursor.moveToPosition(0)) {
            Logger.dLog(TAG, String.format("onLoadFinished %d, loading caption %s, path = %s",
                    articleTile.feed._id, cursor.getString(1), this.placeholderIcon));

            String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            if (icon != null) {
                // Kept so a rebind to the same tile shows this icon at once.
                this.iconPath = icon;
                Glide.with(activity).load(this.iconPath).into(imageview);
            } else {
                Glide.with(activity).load(this.placeholderIcon).into(imageview);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
