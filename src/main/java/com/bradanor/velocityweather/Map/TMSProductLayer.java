package com.bradanor.velocityweather.Map;

import android.util.Pair;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.RequestParams;
import com.bradanor.velocityweather.Utilities.TMS.TileInfo;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A tiled product (such as radar) as an animation layer: tiles come from
 * "tiles/{code}/{config}/{zoom}/{x}/{y}.png?time={instance time}" on the API hosts.
 */
public class TMSProductLayer extends TMSAnimationLayer {

	public TMSProductLayer(String productCode, String productConfig) {
		this.productCode = productCode;
		this.productConfig = productConfig;
	}

	@Override
	protected byte[] requestTileBitmap(ProductInstance inst, TileInfo tileInfo) {
		String path = String.format(Locale.US, "tiles/%s/%s/%d/%d/%d.png", productCode, productConfig,
				tileInfo.zoom, tileInfo.x, tileInfo.y);
		RequestParams params = new RequestParams();
		params.put("time", inst.time);
		return requestImage(path, params);
	}

	/**
	 * The cached tiles of the instance, each drawn over its place on the map.
	 */
	@Override
	public List<DrawOperation> getAnimationData(ProductInstance instance) {
		List<DrawOperation> operations = new ArrayList<>();
		Projection projection;
		try {
			projection = getProjection();
		} catch (LayerException e) {
			return operations;
		}
		for (Pair<TileInfo, byte[]> tile : getFromCache(instance)) {
			if (tile.second != null) {
				operations.add(drawOver(projection, tile.first.getNorthWest(), tile.first.getSouthEast(), tile.second));
			}
		}
		return operations;
	}
}
