package com.bradanor.mobilemet.activities.places;

import android.view.View;

/**
 * Told when the delete button of a saved place's row is tapped.
 */
public interface PlacesDeleteListener {
    void onClick(View view, int position);
}
