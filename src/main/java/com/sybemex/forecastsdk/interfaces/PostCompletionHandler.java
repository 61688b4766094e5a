package com.sybemex.forecastsdk.interfaces;

import org.json.JSONObject;

/**
 * Completion of a server call that answers with a JSON object.
 */
public interface PostCompletionHandler {
    void onSuccess(JSONObject response);

    void onFailure(Throwable error);
}
