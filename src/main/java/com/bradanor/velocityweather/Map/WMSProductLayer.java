/*
 * Builds the request for one image covering a map area per product instance, and turns a cached
 * image into a single draw operation over that same area. Image and area come from the inherited
 * getFromCache and getMapRect, and drawing needs both plus a ready map.
 */
package com.bradanor.velocityweather.Map;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.RequestParams;
import com.bradanor.velocityweather.Utilities.MapHelper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A product drawn as one image of the visible area: frames come from
 * "wms/{code}/{config}.png?time=&bbox=west,south,east,north&width=&height=" on the API hosts.
 */
public class WMSProductLayer extends WMSAnimationLayer {

	public WMSProductLayer(String productCode, String productConfig) {
		this.productCode = productCode;
		this.productConfig = productConfig;
	}

	@Override
	protected byte[] requestWMSFrame(ProductInstance instance, MapHelper.WMSMapRect mapRect) {
		RequestParams params = new RequestParams();
		params.put("time", instance.time);
		// Locale.US keeps the decimal separator a dot on every device; six decimals turn a west
		// edge of -3.5 into "-3.500000", in west,south,east,north order.
		params.put("bbox", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", mapRect.west, mapRect.south, mapRect.east, mapRect.north));
		params.put("width", String.valueOf(mapRect.width));
		params.put("height", String.valueOf(mapRect.height));
		return requestImage(String.format("wms/%s/%s.png", productCode, productConfig), params);
	}

	/**
	 * The cached frame of the instance, drawn over its area of the map.
	 */
	@Override
	public List<DrawOperation> getAnimationData(ProductInstance instance) {
		byte[] frame = getFromCache(instance);
		MapHelper.WMSMapRect mapRect = getMapRect();
		// Nothing is drawn until a cached image and its area both exist; an empty list rather than
		// null still lets the overlay loop run and draw nothing.
		if (frame == null || mapRect == null) {
			return Collections.emptyList();
		}
		try {
			// The area's corners are projected to screen points each time this is called, so the
			// image follows the current camera; without a ready map getProjection throws and
			// nothing is drawn.
			return Collections.singletonList(drawOver(getProjection(), mapRect.getNorthWest(), mapRect.getSouthEast(), frame));
		} catch (LayerException e) {
			return Collections.emptyList();
		}
	}
}
