package com.bradanor.velocityweather.Core;

import java.security.SignatureException;
import java.util.concurrent.Future;

/**
 * Builds signed product URLs and fetches them.
 */
public interface IAPIClient {

	/**
	 * The full signed URL of a product path with its parameters.
	 */
	String getUrl(String path, RequestParams params) throws SignatureException;

	/**
	 * Fetches the product in the background. A failure arrives as an ExecutionException from get().
	 */
	Future<byte[]> performRequest(String path, RequestParams params);
}
