/*
 * Downloads a JSON text product on a background thread and follows its pagination. The first page
 * is fetched without a page parameter. If its meta object reports more than one page, a separate
 * thread fetches each remaining page with the first page's "from" time. The last of those threads
 * to finish merges every page's data array under the first top-level key and delivers the result.
 * Single-page results are delivered as fetched, and interrupt cancels every recorded request.
 */
package com.bradanor.velocityweather.Core;

import android.support.annotation.NonNull;
import android.util.Log;

import com.bradanor.velocityweather.Utilities.JsonHelper;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextAPIProduct extends APIProduct {

    public TextAPIProduct(String path, RequestParams params) {
        super(path, params);
    }

    public Thread request(@NonNull IAPIClient client, @NonNull final Callback<JSONObject> callback) throws IllegalArgumentException {
        if (callback == null) {
            throw new IllegalArgumentException("callback == null");
        }
	    TextRequestThread requestThread = new TextRequestThread(path, client, callback);
	    requestThread.start();
	    return requestThread;
    }

	final class TextRequestThread extends Thread {
		private Callback<JSONObject> callback;
		private IAPIClient client;
		// page threads add to it while interrupt may go through it
		List<Future> futures = new CopyOnWriteArrayList<>();

		TextRequestThread(String name, IAPIClient client, Callback<JSONObject> callback) {
			super(name);
			this.client = client;
			this.callback = callback;
		}

		public final void run() {
			super.run();
			JSONObject data;
			try {
				// Page 0 means no page parameter is added; a null or unparseable first page ends
				// the thread without any callback.
				data = fetchPage(client, 0, null);

				if (data != null) {
					// meta is looked up through JsonHelper; a missing meta leaves pages at 0 and
					// time null, which takes the single-page branch.
					JSONObject metaJSON = (JSONObject) JsonHelper.recursiveObjectForKey(data, "meta");

					int pages = 0;
					String time = null;
					if (metaJSON != null) {
						pages = metaJSON.optInt("pages");
					}
					if (metaJSON != null) {
						time = metaJSON.optString("from", null);
					}

					if (pages >1) {
						// The first page's first top-level key is used as the product key when
						// merging every page.
						String key = data.keys().next();
						// pages are added from several threads
						List<JSONObject> pagesData = Collections.synchronizedList(new ArrayList<JSONObject>());
						pagesData.add(data);

						final String finalTime = time;
						final String finalKey = key;
						// Counts the outstanding page threads. Example: 4 pages start 3 threads
						// for pages 2, 3 and 4, and the thread whose decrement reaches 0 merges
						// and sends the response.
						final AtomicInteger n = new AtomicInteger(pages - 1);
						final List<JSONObject> finalPagesData = pagesData;
						for (int i = 2; i < pages+1; i++) {
							final int page = i;
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										JSONObject pageData = null;
										try {
											pageData = fetchPage(client, page, finalTime);
										} catch (InterruptedException | CancellationException e) {
										}

										// A page that was interrupted, cancelled or unparseable is
										// skipped but still counted, so the merge still runs with
										// the pages that arrived.
										if (pageData != null) {
											finalPagesData.add(pageData);
										}
										int nVal = n.decrementAndGet();
										if (nVal <= 0) {
											TextAPIProduct.onResponse(callback, mergePages(finalPagesData, finalKey));
										}
									} catch (ExecutionException e1) {
										int nVal = n.decrementAndGet();
										if (nVal <= 0) {
											TextAPIProduct.onResponse(callback, mergePages(finalPagesData, finalKey));
										}
									}
								}
							});
							t.start();
						}
					} else {
						TextAPIProduct.onResponse(callback, data);
					}
				}
			} catch (InterruptedException | CancellationException e) {
				//do nothing
			} catch (Exception error) {
				TextAPIProduct.onError(this.callback, error);
			}
		}

		final JSONObject fetchPage(IAPIClient client, int page, String time) throws InterruptedException, ExecutionException, CancellationException {
			JSONObject data;
			while (true) {
				// A fresh RequestParams is built from the product parameters on each attempt
				// before page and from are added.
				RequestParams params = new RequestParams(TextAPIProduct.this.parameters);
				if (page > 0) {
					params.put("page", Integer.toString(page));
				}
				if (time != null) {
					params.put("from", time);
				}
				try {
					Future future = client.performRequest(TextAPIProduct.this.path, params);
					futures.add(future);
					byte[] bytes = (byte[]) future.get();
					if (bytes != null) {
						try {
							data = new JSONObject(new String(bytes));
						} catch (JSONException e) {
							data = null;
							Log.d("TextAPIProduct", e.getLocalizedMessage());
						}
					} else {
						data = null;
					}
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

		/**
		 * Merged order follows pagesData: the first page, then the others in the order their
		 * threads finished, not by page number. Pages lacking the key or its data array contribute
		 * nothing.
		 */
		JSONObject mergePages(List<JSONObject> pagesData, String key) {
			JSONObject result = new JSONObject();
			try {
				result.put(key, new JSONObject());
			} catch (JSONException e) {
				//do nothing
			}

			JSONArray mergedData = new JSONArray();
			for (JSONObject page : pagesData) {
				try {
					JSONObject product = page.getJSONObject(key);
					JSONArray data = product.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						mergedData.put(data.get(i));
					}
				} catch (JSONException e) {
					//do nothing
				}
			}

			try {
				result.getJSONObject(key).put("data", mergedData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		public final void interrupt() {
			for (Future future : futures) {
				future.cancel(true);
			}
			super.interrupt();
		}
	}
}
