/*
 * Exchanges a shared key id and secret for an API key and secret over HTTP. requestAuth queues
 * each exchange on a single background thread, so exchanges run one at a time in submission order.
 * The parsed pair, or any thrown error, goes to the Callback from that thread. fetchKeyAndSecret
 * POSTs a JSON body to the auth base URL plus the id, requires HTTP 200, reads the whole body and
 * takes its key and secret fields.
 */
package com.bradanor.velocityweather.Core;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class AuthAPIClient {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public Future requestAuth(final String shared_key_id, final String shared_key_secret, final Callback callback) {
		return executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Both the success and failure callbacks run on the executor thread, not the
					// UI thread.
					callback.onResponse(fetchKeyAndSecret(shared_key_id, shared_key_secret));
				} catch (Throwable t) {
					callback.onError(t);
				}
		}});
	}

	private static Pair<String, String> fetchKeyAndSecret(String shared_key_id, String shared_key_secret) throws Throwable {
		String key = null;
		String secret = null;
		InputStream fin = null;
		JSONObject jsonObj = null;

		Pair<String, String> pair = null;

		URL url;
		HttpURLConnection connection;
		try {
			// The configured auth base is followed directly by the key id and "/sharedkey", so the
			// base is expected to end with a slash.
			url = new URL(String.format("%s%s/sharedkey", SDKConfiguration.authUrl, shared_key_id));
			connection = (HttpURLConnection) url
					.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		try {
			// Setup the connection for retrieving data
			connection.setRequestMethod("POST");

			connection.setDoInput(true);

			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);

			String content = String.format("{\"open_shared_key_secret\":\"%s\"}", shared_key_secret);
			// Content-Length is taken from the bytes produced by getBytes with the default
			// charset, which can differ from the string's character count.
			byte[] data = content.getBytes();
			connection.setRequestProperty(
					"Content-Type", "application/json");
			connection.setRequestProperty("Content-Length", String.valueOf(data.length));
			connection.setDoOutput(true);

			connection.getOutputStream().write(data);

			// Begin the connection
			connection.connect();

			// Check the response code
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 becomes a Throwable carrying the code, which
				// requestAuth passes to callback.onError.
				String errMsg = 	String.format("Connection error. Response code - %d", connection.getResponseCode());
				Log.e("AuthAPIClient auth", errMsg);
				throw new Throwable(errMsg);
			}

			fin = connection.getInputStream();

			{
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				int bufferSize = 16384;
				byte[] buffer = new byte[bufferSize];

				int len;
				// Copies the body in 16384-byte chunks until read returns -1 at end of stream.
				while ((len = fin.read(buffer, 0, bufferSize)) != -1) {
					byteBuffer.write(buffer, 0, len);
				}

				byteBuffer.flush();

				String text = new String(byteBuffer.toByteArray());

				jsonObj = new JSONObject(text);

				key = jsonObj.getString("key");
				secret = jsonObj.getString("secret");

				if (key == null || secret == null) {
					String errMsg = "Invalid key and secret";
					Log.e("AuthAPIClient auth", errMsg);
					throw new Throwable(errMsg);
				}

				pair = new Pair<>(key, secret);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Log.e("AuthAPIClient auth", "OutOfMemoryError: " + e.toString() + " url - " + url);
			throw e;
		} catch (Error | Exception e) {
			// Each failure is logged with the URL and rethrown unchanged, so requestAuth still
			// reports it through onError.
			e.printStackTrace();
			Log.e("AuthAPIClient auth", "Exception: " + e.toString() + " url - " + url);
			throw e;
		} finally {
			// Cleanup runs on every path: the stream is closed if it was opened and the connection
			// is released.
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (connection != null){
				connection.disconnect();
			}
		}

		return pair;
	}

	public interface Callback {
		void onResponse(Pair<String, String> response);
		void onError(Throwable t);
	}
}
