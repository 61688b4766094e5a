/*
 * Fetches the available instances of a tile product and config, sending limit as a query
 * parameter. request starts an InstancesRequestThread that downloads a JSON array and retries on
 * socket timeouts. It then builds ProductInstance objects and passes them, with an optional
 * timestamp, to the callback. Two response shapes are handled. A first element that is an object
 * of exactly three fields gives valid_times, which yield future instances trimmed to the limit.
 * Any other array is read as records with time and created fields, filtered only by maxAge.
 * Interrupting the thread cancels every request future it has issued.
 */
package com.bradanor.velocityweather.Core;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInstancesAPIProduct extends APIProduct {

	public final String code;
	public final String config;
	public final int limit;
	/**
	 * Measured in hours; zero turns age filtering off, and the three-argument constructor sets it
	 * to zero.
	 */
	public final int maxAge;

    public ProductInstancesAPIProduct(final String code, final String config, @IntRange(from = 1) final int limit) {
        // With limit 3 the request carries the single parameter limit=3 on the path
        // meta/tiles/product-instances/<code>/<config>.json.
        super(String.format("meta/tiles/product-instances/%s/%s.json", code, config), new RequestParams(new HashMap<String, String>(1) {
            {
                put ("limit", String.valueOf(limit));
            }
        }));

        this.code = code;
        this.config = config;
        this.limit = limit;
        this.maxAge = 0;
    }

	public ProductInstancesAPIProduct(final String code, final String config, @IntRange(from = 1) final int limit, int maxAge) {
		super(String.format("meta/tiles/product-instances/%s/%s.json", code, config), new RequestParams(new HashMap<String, String>(1) {
			{
				put ("limit", String.valueOf(limit));
			}
		}));

		this.code = code;
		this.config = config;
		this.limit = limit;
		this.maxAge = maxAge;
	}

	public Thread request(@NonNull IAPIClient client, @NonNull final Callback<Pair<List<ProductInstance>, String>> callback) throws IllegalArgumentException {
        if (callback == null) {
            throw new IllegalArgumentException("callback == null");
        }
        InstancesRequestThread requestThread = new InstancesRequestThread(path, client, callback);
        requestThread.start();
        return requestThread;
	}

	final class InstancesRequestThread extends Thread {
		private Callback<Pair<List<ProductInstance>, String>> callback;
		private IAPIClient client;
		/**
		 * Every attempt's Future is kept, including timed-out ones, so interrupt can cancel them
		 * from another thread; the copy-on-write list allows that iteration while run is still
		 * adding.
		 */
		List<Future> futures = new CopyOnWriteArrayList<>();

		InstancesRequestThread(String name, IAPIClient client, Callback<Pair<List<ProductInstance>, String>> callback) {
			super(name);
			this.client = client;
			this.callback = callback;
		}

		public final void run() {
			super.run();
			JSONArray data;
			try {
				data = fetchInstances(client);
				Callback callback = this.callback;
				List<ProductInstance> instances = new ArrayList<>();
				String timeStamp = null;

				if (data != null) {
					Date now = new Date();
					// Example: maxAge 6 gives 6*60*60*1000 = 21,600,000 ms; the cast to long comes
					// first, so large hour counts do not overflow int.
					long maxAgeMilliseconds = (long) maxAge * 60 * 60 * 1000;

					JSONObject object = data.optJSONObject(0);
					// The first element decides the shape: only an object with exactly three
					// fields is read in the valid_times form, and anything else falls to the
					// per-record loop.
					if (object != null && object.length() == 3) {
						JSONArray validTimes = object.optJSONArray("valid_times");
						timeStamp = object.optString("time");

						// Each valid_times string is used as both the time and the created value,
						// and only instances later than now are kept, in array order.
						if (validTimes != null && validTimes.opt(0) != null) {
							for (int i = 0; i < validTimes.length(); i++) {
								String dateString = validTimes.optString(i);

								if (!TextUtils.isEmpty(dateString)) {
									ProductInstance instance = new ProductInstance(dateString, dateString);
									// a nonzero maxAge skips items that are maxAge hours or more away from now
									if (maxAge != 0 && Math.abs(now.getTime() - instance.date.getTime()) >= maxAgeMilliseconds) {
										continue;
									}
									if (instance.date.after(now)) {
										instances.add(instance);
									}
								}
							}

							// Example: with 10 future instances and limit 3, startItem = 10 -
							// min(4, 10) = 6, and subList(6, 9) keeps 3 items. The last instance
							// is always dropped; with no future instance the list is empty.
							int startItem = 0;
							if (limit > 0) {
								startItem = instances.size() - Math.min(limit + 1, instances.size());
							}
							instances = instances.subList(startItem, Math.max(startItem, instances.size() - 1));
						}
					} else {

						// In this shape, past and future instances are both kept if they fall
						// within maxAge; limit is not applied, and timeStamp stays null.
						for (int i = 0; i < data.length(); i++) {
							JSONObject record = data.optJSONObject(i);
							String timeString = record.optString("time", "");
							String createdDateString = record.optString("created", "");

							if (timeString != null && createdDateString != null) {
								ProductInstance productInstance = new ProductInstance(timeString, createdDateString);
								// if maxAge == 0 then we want all available items.
								if (maxAge != 0 && Math.abs(now.getTime() - productInstance.date.getTime()) >= maxAgeMilliseconds) {
									continue;
								}
								instances.add(productInstance);
							}
						}
					}
				}
				if (callback != null) {
					onResponse(callback, new Pair<>(instances, timeStamp));
				}

			} catch (InterruptedException | CancellationException e) {
				//do nothing
			} catch (Exception error) {
				onError(this.callback, error);
			}
		}

		private JSONArray fetchInstances(IAPIClient client) throws InterruptedException, ExecutionException  {
			JSONArray data;
			while (true) {
				try {
					Future future = client.performRequest(ProductInstancesAPIProduct.this.path, ProductInstancesAPIProduct.this.parameters);
					futures.add(future);
					byte[] bytes = (byte[]) future.get();
					if (bytes != null) {
						try {
							// An unparseable body is logged and treated as null data, so the
							// callback receives an empty list instead of an error.
							data = new JSONArray(new String(bytes));
						} catch (JSONException e) {
							data = null;
							Log.d("RequestTextProduct", e.getLocalizedMessage());
						}
					} else {
						data = null;
					}
					break;
				} catch (ExecutionException e) {
					// Socket timeouts retry without limit; other execution failures propagate to
					// run and end up in onError.
					if (e.getCause() instanceof SocketTimeoutException) {
						continue;
					}
					throw e;
				}
			}
			return data;
		}

		public final void interrupt() {
			for (Future future : futures) {
				future.cancel(true);
			}
			super.interrupt();
		}
	}
}
