package com.bradanor.velocityweather.Map;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.APIProduct;
import com.bradanor.velocityweather.Core.ProductInstancesAPIProduct;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Utilities.TMS.InMemoryTMSCache;
import com.bradanor.velocityweather.Utilities.TMS.TMSCache;
import com.bradanor.velocityweather.Utilities.TMS.TileInfo;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for animation layers built from map tiles.</br>
 * Tiles are addressed by x, y and zoom and cached per product instance.
 */
public abstract class TMSAnimationLayer extends AnimationLayer
{
    /**
     * Built once from the viewport and reused for every frame until cancelAnimation clears it.
     * Panning or zooming in between is not reflected.
     */
    private List<TileInfo> tiles = new ArrayList<>();
    private ExecutorService executor;
    /**
     * A tile counts as loaded only when this cache returns non-null for it.
     */
    private TMSCache cache = new InMemoryTMSCache();

    /**
     * Setup custom cache
     *
     * @param cache {@link TMSCache}
     */
    public final void setTMSCache(TMSCache cache)
    {
        // After a swap, tiles held only by the previous cache no longer count as cached.
        this.cache = cache;
    }

    /**
     * Retrieve pair of {@link TileInfo} and tile image data for the given {@link ProductInstance}.</br>
     * Returned list contains tuples of tile metadata with tile data,
     * one for each visible tile.</br>
     * The tile data in a returned tuple may be null.
     *
     * @param frame information for what instance tiles should be taken from the cache.
     * @return list of Tuples for the given {@link ProductInstance}
     */
    protected final List<Pair<TileInfo, byte[]>> getFromCache(ProductInstance frame)
    {
        // One pair per visible tile, in tile order. The list is empty when tiles have not been
        // populated yet.
        List<Pair<TileInfo, byte[]>> tileImages = new ArrayList<>();
        for (TileInfo info : tiles)
            tileImages.add(new Pair<>(info, cache.get(frame, info.x, info.y, info.zoom)));

        return tileImages;
    }

    /**
     * Returns the number of tiles to load for all the given instances.
     *
     * @param instances product instances of the animation
     * @return Frames count
     */
    @Override
    public int getFramesCount(List<ProductInstance> instances)
    {
        Projection proj = null;
        try
        {
            proj = getProjection();
        }
        catch (LayerException ignore)
        {

        }

        if (proj == null)
            return 0;

        if (tiles == null || tiles.isEmpty())
            populateTiles(proj);
        // Progress total: for example, 10 instances × 6 tiles = 60, the same count prepareFrames
        // reports against.
        return instances.size() * tiles.size();
    }

    @Override
    public boolean isFrameExist(ProductInstance frame)
    {
        // A frame exists only if every visible tile is cached. With no tiles this is true.
        for (TileInfo tile : tiles)
            if (!isTileCached(frame, tile.x, tile.y, tile.zoom))
                return false;

        return true;
    }

    @Override
    public void requestProductInstances(final AnimationDataSource.OnInstancesUpdateListener listener)
    {
        if (listener == null)
            return;

        if (!TextUtils.isEmpty(productCode))
        {
            ProductInstancesAPIProduct apiProduct = new ProductInstancesAPIProduct(
                    productCode, productConfig, 20);
            apiProduct.request(APIClient.getApiClient(), new APIProduct.UIThreadCallback()
            {
                @Override
                public final void onResponse(Object o)
                {
                    // pair.first holds the instances and pair.second the forecast time.
                    // forecastTime is set before notifying, so the listener already sees it.
                    Pair<List<ProductInstance>, String> pair = (Pair<List<ProductInstance>, String>) o;
                    forecastTime = pair.second;
                    listener.onInstancesUpdate(pair.first, null);
                }

                @Override
                public final void onError(Throwable throwable)
                {
                    listener.onInstancesUpdate(null, throwable);
                }
            });
        }
        else
        {
            listener.onInstancesUpdate(null, new Throwable("Product code == null"));
        }
    }

    @Override
    public void prepareFrames(final List<ProductInstance> frames, final AnimationDataSource.OnLoadedListener listener)
    {
        super.prepareFrames(frames, listener);

        Projection proj = null;
        try
        {
            proj = getProjection();
        }
        catch (LayerException e)
        {
        }

        if (proj == null)
            return;

        if (tiles == null || tiles.isEmpty())
            populateTiles(proj);

        // Shutting down the previous pool ends its workers, whose loops check isShutdown.
        if (executor != null)
            executor.shutdownNow();

        // At most 8 tiles are requested at the same time.
        executor = Executors.newFixedThreadPool(8);
        // Workers check their own pool: a later preparation or cancelAnimation shuts it down.
        final ExecutorService pool = executor;
        final int totalCount = frames.size() * tiles.size();
        final AtomicInteger counter = new AtomicInteger(0);

        for (final ProductInstance frame : frames)
        {
            for (final TileInfo tile : tiles)
            {
                // Cached tiles are counted right away so the counter can still reach totalCount.
                if (isTileCached(frame, tile.x, tile.y, tile.zoom))
                {
                    if (listener != null)
                        listener.onFrameLoaded(counter.incrementAndGet(), totalCount);
                }
                else
                {
                    if (!executor.isShutdown())
                    {
                        try
                        {
                            executor.submit(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Retries a failed tile after a pause, LOAD_ATTEMPTS times at most,
                                    // until its pool is shut down. A tile given up on is counted too,
                                    // so the reported progress still runs from 1 to totalCount.
                                    int attempts = 0;
                                    while (!isTileCached(frame, tile.x, tile.y, tile.zoom) && !pool.isShutdown())
                                    {
                                        if (loadTile(frame, tile) || ++attempts == LOAD_ATTEMPTS)
                                        {
                                            if (listener != null)
                                                listener.onFrameLoaded(counter.incrementAndGet(), totalCount);
                                            break;
                                        }
                                        if (!pauseBeforeRetry())
                                            break;
                                    }
                                }
                            });
                        }
                        catch (RejectedExecutionException e)
                        {
                            // A rejected tile is logged and never counted toward totalCount.
                            e.printStackTrace();
                            Log.e("StyleAnimationView", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Populates visible tiles by the current viewport bounds.
     *
     * @param proj for tile calculation.
     */
    private void populateTiles(Projection proj)
    {
        if (proj == null)
        {
            tiles.clear();
        }
        // Truncated toward zero: zoom 7.8 uses tiles of level 7.
        int zoom = (int) getCameraZoom();

        // The loops assume farLeft yields the smaller x and y and nearRight the larger. For
        // example, x 3..5 with y 2..3 gives 6 tiles.
        TileInfo minTile = new TileInfo(proj, proj.getVisibleRegion().farLeft, zoom);
        int minX = minTile.x;
        int minY = minTile.y;

        TileInfo maxTile = new TileInfo(proj, proj.getVisibleRegion().nearRight, zoom);
        int maxX = maxTile.x;
        int maxY = maxTile.y;

        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                tiles.add(new TileInfo(proj, x, y, zoom));
    }

    @Override
    public void cancelAnimation()
    {
        if (executor != null)
        {
            executor.shutdownNow();
            executor = null;
        }
        tiles.clear();
    }

    private boolean isTileCached(ProductInstance frame, int x, int y, int zoom)
    {
        return cache.get(frame, x, y, zoom) != null;
    }

    private float getCameraZoom()
    {
        // Used when the camera position cannot be read.
        float mapZoom = 3.0f;
        try
        {
            mapZoom = getCameraPosition().zoom;
        }
        catch (LayerException e)
        {
            e.printStackTrace();
        }
        return mapZoom;
    }

    /**
     * Requests the tile image and stores it in the cache when it decodes to a valid bitmap.
     *
     * @return true if the tile was loaded and cached
     */
    private boolean loadTile(ProductInstance frame, TileInfo tileInfo)
    {
        if (productCode != null &&
                !isTileCached(frame, tileInfo.x, tileInfo.y, tileInfo.zoom))
        {
            byte[] imageData = requestTileBitmap(frame, tileInfo);

            if (imageData != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the image header, without allocating pixels. Data without positive
                // dimensions is not cached, and false makes the worker retry.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                if (options.outHeight > 0 && options.outWidth > 0)
                {
                    Log.d("prepareForAnimation", "(" + productCode + " " + tileInfo.toString() + ") Loaded ");
                    cache.put(frame, tileInfo.x, tileInfo.y, tileInfo.zoom, imageData);
                    return true;
                }
            }
        }

        Log.d("prepareForAnimation", "(" + productCode + " " + tileInfo.toString() + ") need to reload ");
        return false;
    }

    protected abstract byte[] requestTileBitmap(ProductInstance inst, TileInfo tileInfo);
}
