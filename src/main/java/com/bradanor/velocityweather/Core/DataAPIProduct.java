/*
 * Requests raw bytes for a product path, either as a Future straight from the client or on a
 * dedicated thread that reports to a Callback. The thread retries whenever a request fails with a
 * socket timeout and passes other failures to onError. It stays silent when interrupted or
 * cancelled. Its interrupt cancels the in-flight future before interrupting the thread.
 */
package com.bradanor.velocityweather.Core;

import android.support.annotation.NonNull;

import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class DataAPIProduct extends APIProduct {

	public DataAPIProduct(String path, RequestParams params) {
		super(path, params);
	}

    public Thread request(@NonNull IAPIClient client, @NonNull Callback<byte[]> callback) throws IllegalArgumentException {
	    if (callback == null) {
		    throw new IllegalArgumentException("callback == null");
	    }
	    DataRequestThread requestThread = new DataRequestThread(path, client, callback);
	    requestThread.start();
	    return requestThread;
    }

	/**
	 * Unlike the threaded overload, no retry on timeout is done here.
	 */
	public Future<byte[]> request(@NonNull IAPIClient client) {
		return client.performRequest(this.path, this.parameters);
	}

	final class DataRequestThread extends Thread {
		private Callback<byte[]> callback;
		private IAPIClient client;
		private Future<byte[]> pendingFuture;

		DataRequestThread(String name, IAPIClient client, Callback<byte[]> callback) {
			super(name);
			this.client = client;
			this.callback = callback;
		}

		public final void run() {
			super.run();
			byte[] data;
			try {
				data = fetchData(client);
				onResponse(callback, data);
			} catch (InterruptedException | CancellationException e) {
				//do nothing
			} catch (Exception error) {
				onError(callback, error);
			}
		}

		private byte[] fetchData(IAPIClient client) throws InterruptedException, ExecutionException  {
			byte[] data;
			while (true) {
				try {
					// Each retry issues a new request and stores its Future so interrupt can
					// cancel the current attempt; the loop has no retry limit.
					pendingFuture = client.performRequest(DataAPIProduct.this.path, DataAPIProduct.this.parameters);
					data = pendingFuture.get();
					break;
				} catch (ExecutionException e) {
					if (e.getCause() instanceof SocketTimeoutException) {
						continue;
					}
					throw e;
				}
			}
			return data;
		}

		public final void interrupt() {
			if (pendingFuture != null) {
				pendingFuture.cancel(true);
			}
			super.interrupt();
		}
	}
}
