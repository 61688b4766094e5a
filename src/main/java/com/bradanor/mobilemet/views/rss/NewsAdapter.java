/*
 * Binds rows of a news cursor (title, description, date and icon columns) to list item views and
 * hands icon paths to an image-loading assistant for precaching. The adapter starts with no
 * cursor, so rows appear only after one is set on it. newView inflates a row and stores its child
 * views in a NewsViewHolder tag, and bindView fills them from the cursor's current row. The
 * AdapterImagesAssistant calls the two precache methods with row positions, and bindView reports
 * each position it binds so the assistant can choose what to precache.
 */
package com.bradanor.mobilemet.views.rss;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.mobilemet.utils.Logger;
import com.tennesseevalleynow.R;
import com.xtremelabs.imageutils.AdapterImagesAssistant;
import com.xtremelabs.imageutils.ImageLoader;
import com.xtremelabs.imageutils.ImageRequest;
import com.xtremelabs.imageutils.PrecacheRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

final class NewsAdapter extends CursorAdapter implements AdapterImagesAssistant.PrecacheInformationProvider {
    /**
     * Reads the date column as UTC text such as "2019-01-01 12:00:00", so that value means noon
     * UTC and is then shown relative to the device's clock.
     */
    final SimpleDateFormat dateFormat;
    final ImageLoader imageLoader;
    final ImageLoader.Options imageOptions;
    final boolean showPlaceholderIcon;
    final String placeholderIconPath;
    Context context;
    AdapterImagesAssistant assistant = null;

    public NewsAdapter(Context context, ImageLoader imageLoader, ImageLoader.Options imageOptions,
                       String placeholderIconPath, boolean showPlaceholderIcon) {
        // Null cursor and flags 0: no data yet and no content observer registered, so nothing
        // shows until a cursor is set on the adapter.
        super(context, null, 0);
        this.context = context;
        this.imageLoader = imageLoader;
        this.imageOptions = imageOptions;
        // The assistant keeps this adapter as its PrecacheInformationProvider and calls back into
        // the two methods below.
        this.assistant = new AdapterImagesAssistant(imageLoader, this);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.placeholderIconPath = placeholderIconPath;
        this.showPlaceholderIcon = showPlaceholderIcon;
    }

    /*
     * AdapterImagesAssistant.PrecacheInformationProvider implementation:
     */

    @Override
    public final List<String> getRequestsForDiskPrecache(int position) {
        // Holds at most one path; it stays empty when there is no cursor, the position is out of
        // range, or the icon is null.
        List<String> paths = new ArrayList<>();

        Cursor cursor = getCursor();
        // moveToPosition repositions the adapter's own cursor and returns false for a position
        // outside the rows.
        if (cursor != null && cursor.moveToPosition(position)) {
            String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            if (icon != null) {
                paths.add(icon);
            }
        }

        return paths;
    }

    @Override
    public final List<PrecacheRequest> getRequestsForMemoryPrecache(int position) {
        List<PrecacheRequest> requests = new ArrayList<>();

        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            if (icon != null) {
                // Memory precache carries the adapter's image options with the path.
                requests.add(new PrecacheRequest(icon, imageOptions));
            }
        }

        return requests;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // The tag is set only by newView, so every view bound here must have come from newView.
        final NewsViewHolder holder = (NewsViewHolder) view.getTag();

        holder.titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        // The layout may lack a description view, in which case findViewById left this null.
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        }
        // An item without a date (FeedService leaves the column unset), or with one that does not
        // parse, shows none. Times under a week show relative ("3 hours ago"), older ones as a
        // date, at minute resolution.
        try {
            String dateText = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            if (dateText == null) {
                holder.timestampView.setText("");
            } else {
                Date date = dateFormat.parse(dateText);

                holder.timestampView.setText(DateUtils.getRelativeDateTimeString(context, date.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS,
                        0));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            holder.timestampView.setText("");
        }

        String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        // Rows are recycled, so a load still running for the row this view showed before is
        // stopped before the view gets the placeholder or is hidden.
        if (icon == null || icon.length() == 0) {
            imageLoader.stopLoadingImage(holder.iconView);

            if (this.showPlaceholderIcon) {
                // The placeholder is read from its file path on every such bind.
                Drawable placeholderIcon = Drawable.createFromPath(this.placeholderIconPath);
                holder.iconView.setImageDrawable(placeholderIcon);
            } else {
                 holder.iconView.setVisibility(View.GONE);
            }
        } else {
            // Restores visibility a previous icon-less row may have set to GONE.
            holder.iconView.setVisibility(View.VISIBLE);
            // The row position goes with the request so the assistant can relate the load to that
            // row.
            assistant.loadImage(new ImageRequest(holder.iconView, icon), cursor.getPosition());
        }

        // Reported on every bind, with or without an icon.
        assistant.onPositionVisited(cursor.getPosition());
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        Logger.dLog("NewsAdapter", String.format("newView %d", cursor.getPosition()));

        // Inflates with the context given to the constructor, not the one passed in.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.tablet_categories_view_item, parent, false);

        NewsViewHolder holder = new NewsViewHolder();
        holder.titleView = (TextView) view.findViewById(R.id.txtTitle);
        holder.descriptionView = (TextView) view.findViewById(R.id.txtDescription);
        holder.timestampView = (TextView) view.findViewById(R.id.txtTimestamp);
        holder.iconView = (ImageView) view.findViewById(R.id.imageView);
        // Set only here; bindView never updates it, so a recycled view keeps the position it was
        // created for.
        holder.position = cursor.getPosition();
        view.setTag(holder);

        return view;
    }

    static final class NewsViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView timestampView;
        ImageView iconView;
        int position = 0;
    }
}
