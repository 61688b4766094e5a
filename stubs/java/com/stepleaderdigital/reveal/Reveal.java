// Stand-in for the Reveal Mobile SDK (its service is not reachable here): no beacons are scanned,
// so no personas are ever learned.
package com.stepleaderdigital.reveal;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Reveal {
    private static final Reveal instance = new Reveal();
    private String apiKey;
    private final List<String> personas = new ArrayList<>();

    public static Reveal getInstance() {
        return instance;
    }

    public void setAPIKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void start(Application application) {
        Log.d("Reveal", "start " + apiKey);
    }

    public List<String> getPersonas() {
        return personas;
    }
}
