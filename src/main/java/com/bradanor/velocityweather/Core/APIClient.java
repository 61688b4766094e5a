/*
 * Builds signed request URLs and downloads them off the calling thread through one shared
 * instance. getUrl takes the next base URL from the hosts controller, appends the URL-encoded
 * caller parameters, then key, ts and sig. performRequest runs getUrl and fetch together in a
 * pooled task, so the timestamp is the time the task starts, not the time of the call. fetch
 * accepts only HTTP 200 and hands the body to readAll.
 */
package com.bradanor.velocityweather.Core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The process-wide client: products are fetched from the hosts of SDKConfiguration.apiHostsController,
 * signed with SDKConfiguration's key and secret (query parameters key, ts and sig, where sig is the hex
 * HMAC-SHA256 of key + ":" + ts).
 */
public class APIClient implements IAPIClient {

	/**
	 * Made when the class is first loaded, so it keeps whatever hosts controller SDKConfiguration
	 * holds at that moment.
	 */
	private static final APIClient apiClient = new APIClient(SDKConfiguration.apiHostsController);

	private final IHostsController hosts;
	/**
	 * A cached pool starts a new thread whenever none is idle, so it puts no limit on how many
	 * requests run at once.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private APIClient(IHostsController hosts) {
		this.hosts = hosts;
	}

	public static IAPIClient getApiClient() {
		return apiClient;
	}

	@Override
	public String getUrl(String path, RequestParams params) throws SignatureException {
		String key = SDKConfiguration.getKey();
		String secret = SDKConfiguration.getSecret();
		// Checked before getHost is called, so a missing credential does not move the host
		// rotation on.
		if (key == null || secret == null) {
			throw new SignatureException("No key and secret");
		}
		// Whole seconds since the epoch, e.g. 1234567 ms gives "1234".
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		StringBuilder url = new StringBuilder(hosts.getHost()).append(path).append('?');
		try {
			if (params != null) {
				// Each pair ends in '&', so the key part follows directly; e.g. {q: "a b"} gives
				// "q=a+b&key=...". Only key and ts are signed, not the path or parameters.
				for (Map.Entry<String, String> param : params.entrySet()) {
					url.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
				}
			}
			// The key is URL-encoded in the query but signed as is, e.g. key "k" and ts "1234"
			// sign "k:1234".
			url.append("key=").append(URLEncoder.encode(key, "UTF-8"))
					.append("&ts=").append(ts)
					.append("&sig=").append(sign(secret, key + ":" + ts));
		} catch (UnsupportedEncodingException e) {
			throw new SignatureException(e);
		}
		return url.toString();
	}

	@Override
	public Future<byte[]> performRequest(final String path, final RequestParams params) {
		// Any failure inside the task, a SignatureException included, is kept by the Future.
		return executor.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				return fetch(getUrl(path, params));
			}
		});
	}

	/**
	 * The signature of every signed request: lowercase hex HMAC-SHA256 of text under the secret.
	 */
	public static String sign(String secret, String text) {
		try {
			// A new Mac per call, so concurrent callers share no state.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
				// Formatter prints a negative byte unsigned, so -1 becomes "ff"; 32 bytes give 64
				// characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 10 seconds each for connecting and for reading.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			int code = connection.getResponseCode();
			// Other 2xx codes, such as 204, are rejected too.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("Response code " + code + " for " + url);
			}
			return readAll(connection.getInputStream());
		} finally {
			// Runs after readAll has closed the stream, and also when an exception is thrown.
			connection.disconnect();
		}
	}

	/**
	 * The whole stream, which is closed after.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
