package com.bradanor.velocityweather.Core;

/**
 * The base URLs a product can be fetched from.
 */
public interface IHostsController {
	void clear();

	void add(String baseUrl);

	/**
	 * The base URL for the next request.
	 */
	String getHost();
}
