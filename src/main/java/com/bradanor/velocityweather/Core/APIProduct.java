/*
 * Base for API requests that pairs a request path with its query parameters and asks an IAPIClient
 * to build the URL. The static onResponse and onError helpers deliver results to a Callback. They
 * post the call to the main looper when the callback is a UIThreadCallback and otherwise call it
 * on the current thread. The subclasses' request threads report through these helpers.
 */
package com.bradanor.velocityweather.Core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.security.SignatureException;

public abstract class APIProduct {

	public final String path;
	public final RequestParams parameters;

    //region SDK Helper Methods
    public interface Callback<T> {
        void onResponse(T response);
        void onError(Throwable error);
    }

    public interface UIThreadCallback<T> extends Callback<T> {
        void onResponse(T response);
        void onError(Throwable t);
    }

    protected static <T> void onResponse(final Callback<T> callback, final T response) {
        if (callback instanceof UIThreadCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(response);
                }
            });
        } else {
            callback.onResponse(response);
        }
    }

    protected static void onError(final Callback callback, final Throwable error) {
        if (callback instanceof UIThreadCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        } else {
            callback.onError(error);
        }
    }
    //endregion

	public APIProduct(String path, RequestParams params) {
		this.path = path;
        // A null params argument becomes an empty RequestParams, so subclasses can read parameters
        // without a null check.
        this.parameters = params != null ? params : new RequestParams();
	}

	public String getUrl(@NonNull IAPIClient client) throws SignatureException {
		return client.getUrl(this.path, this.parameters);
	}


}
