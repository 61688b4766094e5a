// Stand-in for the Bugsee bug-reporting SDK (not served here): launching only logs the options.
package com.bugsee.library;

import android.app.Application;
import android.util.Log;

import java.util.HashMap;

public final class Bugsee {
    private Bugsee() {
    }

    public static void launch(Application application, String appToken, HashMap<String, Object> options) {
        Log.d("Bugsee", "launch " + options);
    }
}
