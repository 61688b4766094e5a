// Stand-in for the xtremelabs image utils library (not served here): it hands the loading on to
// Glide, tied to the fragment's lifecycle.
package com.xtremelabs.imageutils;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ImageLoader {
    private RequestManager glide;
    private Options defaultOptions = new Options();
    private final Set<ImageView> views = Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());

    private ImageLoader(RequestManager glide) {
        this.glide = glide;
    }

    public static ImageLoader buildImageLoaderForSupportFragment(Fragment fragment) {
        return new ImageLoader(Glide.with(fragment));
    }

    public void setDefaultOptions(Options options) {
        defaultOptions = options;
    }

    void loadImage(ImageView view, String uri, Options options) {
        if (glide != null) {
            views.add(view);
            apply(glide.load(uri), options).into(view);
        }
    }

    void precacheToMemory(String uri, Options options) {
        if (glide != null) {
            apply(glide.load(uri), options).preload();
        }
    }

    void precacheToDisk(String uri) {
        if (glide != null) {
            glide.downloadOnly().load(uri).submit();
        }
    }

    private RequestBuilder<?> apply(RequestBuilder<?> request, Options options) {
        if (options == null) {
            options = defaultOptions;
        }
        if (options.scalingPreference == Options.ScalingPreference.LARGER_THAN_VIEW_OR_FULL_SIZE) {
            return request.downsample(DownsampleStrategy.AT_LEAST);
        }
        return request;
    }

    public void stopLoadingImage(ImageView view) {
        if (glide != null) {
            glide.clear(view);
            views.remove(view);
        }
    }

    /** Cancels this loader's requests; it loads nothing afterwards. */
    public void destroy() {
        if (glide != null) {
            for (ImageView view : views) {
                glide.clear(view);
            }
            views.clear();
            glide = null;
        }
    }

    public static class Options {
        public enum ScalingPreference {
            LARGER_THAN_VIEW_OR_FULL_SIZE
        }

        public ScalingPreference scalingPreference;
    }
}
