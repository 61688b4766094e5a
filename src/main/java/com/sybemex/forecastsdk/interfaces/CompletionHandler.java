/*
 * Reports the end of an asynchronous operation: success, or failure with its cause.
 */
package com.sybemex.forecastsdk.interfaces;

public interface CompletionHandler {
    void onSuccess();

    void onFailure(Throwable error);
}
