package com.bradanor.velocityweather.Core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters of a product request.
 */
public class RequestParams extends LinkedHashMap<String, String> {

	public RequestParams() {
	}

	public RequestParams(Map<String, String> params) {
		super(params);
	}
}
