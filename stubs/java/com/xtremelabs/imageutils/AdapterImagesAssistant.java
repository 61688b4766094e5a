// Stand-in for the xtremelabs image utils library (not served here): loads a list row's image and
// precaches the rows ahead of the scroll (the nearest into memory, further ones to disk) via Glide.
package com.xtremelabs.imageutils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdapterImagesAssistant {
    private static final int MEMORY_RANGE = 3;
    private static final int DISK_RANGE = 10;

    public interface PrecacheInformationProvider {
        List<String> getRequestsForDiskPrecache(int position);

        List<PrecacheRequest> getRequestsForMemoryPrecache(int position);
    }

    private final ImageLoader imageLoader;
    private final PrecacheInformationProvider provider;
    private final Set<Integer> memoryDone = new HashSet<>();
    private final Set<Integer> diskDone = new HashSet<>();
    private int lastPosition = -1;

    public AdapterImagesAssistant(ImageLoader imageLoader, PrecacheInformationProvider provider) {
        this.imageLoader = imageLoader;
        this.provider = provider;
    }

    public void loadImage(ImageRequest request, int position) {
        imageLoader.loadImage(request.imageView, request.uri, null);
    }

    public void onPositionVisited(int position) {
        int step = position < lastPosition ? -1 : 1;
        lastPosition = position;
        for (int i = 1; i <= DISK_RANGE; i++) {
            int p = position + i * step;
            if (p < 0) {
                break;
            }
            if (i <= MEMORY_RANGE) {
                if (memoryDone.add(p)) {
                    for (PrecacheRequest request : provider.getRequestsForMemoryPrecache(p)) {
                        imageLoader.precacheToMemory(request.uri, request.options);
                    }
                }
            } else if (diskDone.add(p)) {
                for (String uri : provider.getRequestsForDiskPrecache(p)) {
                    imageLoader.precacheToDisk(uri);
                }
            }
        }
    }
}
