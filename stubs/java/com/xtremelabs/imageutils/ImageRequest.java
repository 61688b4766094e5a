// Stand-in for the xtremelabs image utils library (not served here): an image to load into a view.
package com.xtremelabs.imageutils;

import android.widget.ImageView;

public class ImageRequest {
    final ImageView imageView;
    final String uri;

    public ImageRequest(ImageView imageView, String uri) {
        this.imageView = imageView;
        this.uri = uri;
    }
}
