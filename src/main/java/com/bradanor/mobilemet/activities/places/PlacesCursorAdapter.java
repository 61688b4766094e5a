/*
 * Binds saved places to list rows as SimpleCursorAdapter does, and wires each row's delete button
 * to report that row's position to a PlacesDeleteListener.
 */
package com.bradanor.mobilemet.activities.places;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;

import com.tennesseevalleynow.R;

public class PlacesCursorAdapter extends SimpleCursorAdapter {

	private final PlacesDeleteListener deleteListener;

	public PlacesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, final PlacesDeleteListener deleteListener) {
		super(context, layout, c, from, to);
		this.deleteListener = deleteListener;
	}

	@Override
	public View getView(final int position, View convertView,	ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		
		ImageButton deleteButton = (ImageButton)row.findViewById(R.id.delete_button);
		
		 // Set on every getView call because a recycled row can show a different position; each
		 // click reports the position captured for this call.
		 deleteButton.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View v) {
				deleteListener.onClick(v, position);
			}
		});
		 
		return row;
	}
}
