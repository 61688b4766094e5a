// Stand-in for the xtremelabs image utils library (not served here): an image to decode ahead.
package com.xtremelabs.imageutils;

public class PrecacheRequest {
    final String uri;
    final ImageLoader.Options options;

    public PrecacheRequest(String uri, ImageLoader.Options options) {
        this.uri = uri;
        this.options = options;
    }
}
